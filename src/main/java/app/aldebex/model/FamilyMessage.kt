package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * A message in the family channel for one senior. Its [direction] and
 * [kind] describe who sent it and what it carries.
 */
@Serializable
data class FamilyMessage(
    val id: String,
    val seniorId: String,
    val direction: MessageDirection,
    val kind: MessageKind,
    val fromId: String,
    val fromName: String,
    val toMemberId: String? = null,
    val text: String? = null,
    val mediaId: String? = null,
    val durationMs: Long? = null,
    val createdAt: Long,
    val readAt: Long? = null,
)
