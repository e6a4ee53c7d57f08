package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * A linking code with its expiry and the payload encoded in its QR code.
 */
@Serializable
data class LinkCode(
    val code: String,
    val expiresAt: Long,
    val qrPayload: String,        // payload the QR encodes
)
