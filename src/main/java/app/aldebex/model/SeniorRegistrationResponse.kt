/*
 * Pairs the registered SeniorProfile with its AuthTokens in one kotlinx-serializable object.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class SeniorRegistrationResponse(
    val senior: SeniorProfile,
    val tokens: AuthTokens,
)
