/*
 * Serializable safe-zone upsert payload that lists field errors for a blank name or an
 * out-of-range radius.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class SafeZoneUpsert(
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
) {
    fun fieldErrors(): List<FieldError> = buildList {
        if (name.isBlank()) add(FieldError("name", "required"))
        // Bounds are inclusive, so 50 and 2000 pass while 49 fails.
        if (radiusM !in 50..2000) add(FieldError("radiusM", "50-2000"))
    }

    companion object {
        const val MIN_RADIUS_M = 50
        const val MAX_RADIUS_M = 2000
    }
}
