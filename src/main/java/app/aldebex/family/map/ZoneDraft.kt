package app.aldebex.family.map

import app.aldebex.model.SafeZone
import app.aldebex.model.SafeZoneUpsert
import kotlinx.serialization.Serializable

/**
 * A safe zone being created or edited.
 */
@Serializable
data class ZoneDraft(
    val zoneId: String?,
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
) {
    /** True when the name is not blank and the radius is between 50 and 2000 m. */
    val valid: Boolean get() = name.isNotBlank() && radiusM in 50..2000

    /**
     * Only the name is trimmed; because valid rejects blank names, a valid draft always sends a
     * non-empty name.
     */
    fun toUpsert() = SafeZoneUpsert(name.trim(), lat, lon, radiusM)

    companion object {
        /** Default radius in metres for a new zone. */
        const val DEFAULT_RADIUS = 150

        fun of(zone: SafeZone) = ZoneDraft(zone.id, zone.name, zone.lat, zone.lon, zone.radiusM)
    }
}
