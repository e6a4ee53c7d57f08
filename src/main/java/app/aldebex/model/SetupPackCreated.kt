package app.aldebex.model

import kotlinx.serialization.Serializable

/** Result of creating a setup pack: its id, code, expiry and QR payload. */
@Serializable
data class SetupPackCreated(val id: String, val code: String, val expiresAt: Long, val qrPayload: String)
