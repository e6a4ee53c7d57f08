/*
 * Serializable record of one member's acknowledgement, with a Long time and optional message.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class SosAck(
    val memberId: String,
    val memberName: String,
    val at: Long,
    val message: String? = null,
)
