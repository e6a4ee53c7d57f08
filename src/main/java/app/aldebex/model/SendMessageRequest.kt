/*
 * Serializable message-send payload where only kind is required; every other field defaults to
 * null.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val kind: MessageKind,
    val text: String? = null,
    val mediaId: String? = null,
    val durationMs: Long? = null,
    val clientId: String? = null,
)
