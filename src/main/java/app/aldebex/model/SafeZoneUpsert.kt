package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class SafeZoneUpsert(
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
) {
    companion object {
        /**
         * Bounds for radiusM, in metres.
         */
        const val MIN_RADIUS_M = 50
        const val MAX_RADIUS_M = 2000
    }
}
