/*
 * Serializable holder for a single refresh token string, encoded as one field.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
