/*
 * Serializable request naming a recipient member, a message kind and optional content fields.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * The optional fields default to null, so decoding with kotlinx serialization accepts input that
 * omits them.
 */
@Serializable
data class SeniorSendMessageRequest(
    val toMemberId: String,
    val kind: MessageKind,
    val text: String? = null,
    val mediaId: String? = null,
    val durationMs: Long? = null,
    val clientId: String? = null,
)
