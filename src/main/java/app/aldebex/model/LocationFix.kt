/*
 * Serializable position fix: coordinates and timestamp are required, while accuracy, altitude and
 * speed default to null and source to UNKNOWN.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class LocationFix(
    val lat: Double,
    val lon: Double,
    val accuracyM: Float? = null,
    val at: Long,
    val source: LocationSource = LocationSource.UNKNOWN,
    val altitudeM: Double? = null,
    val speedMps: Float? = null,
)
