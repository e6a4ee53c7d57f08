/*
 * Serializable request body pairing an SOS outcome with an optional note that decodes to null when
 * omitted.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class ResolveSosRequest(
    val outcome: SosOutcome,
    val note: String? = null,
)
