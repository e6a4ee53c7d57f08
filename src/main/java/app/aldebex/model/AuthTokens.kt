/*
 * Holds a serializable access and refresh token pair with their expiry times.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAt: Long,
    val refreshExpiresAt: Long? = null,
    val tokenType: String = "Bearer"
)
