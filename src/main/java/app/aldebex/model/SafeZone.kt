/*
 * Serializable named zone tied to a seniorId: a lat/lon point with an integer radiusM, plus
 * creator and creation/update timestamps.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class SafeZone(
    val id: String,
    val seniorId: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
    val createdBy: String,
    val createdAt: Long,
    val updatedAt: Long,
)
