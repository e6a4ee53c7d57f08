/*
 * Serializable record pairing an integer version with a Long updatedAt value.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfigVersionAck(
    val version: Int,
    val updatedAt: Long,
)
