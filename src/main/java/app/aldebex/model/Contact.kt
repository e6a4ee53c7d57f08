/*
 * Describes one contact as an immutable serializable value with name, phone numbers and optional
 * extra details.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, name and phones must be present; any missing field takes its default.
 */
@Serializable
data class Contact(
    val id: String,
    val name: String,
    val relation: String? = null,
    val phones: List<String>,
    val photoMediaId: String? = null,
    val order: Int = 0,
    val isEmergency: Boolean = false,
    val aliases: List<String> = emptyList(),
    val linkedMemberId: String? = null,
)
