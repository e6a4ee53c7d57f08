package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/**
 * Navigationsziel für einen Geschenkgutschein: Code, Ablaufzeitpunkt, Form der Anrede und
 * QR-Payload.
 */
@Serializable
data class GiftCardRoute(
    val code: String,
    val expiresAt: Long,
    val addressAs: String,
    val qrPayload: String,
)
