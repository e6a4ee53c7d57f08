package app.aldebex.family.core

import app.aldebex.model.LocationFix
import app.aldebex.model.SafeZone
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distance, and "which safe zone is this fix inside". */
object Geo {
    private const val EARTH_M = 6_371_000.0

    /**
     * Haversine on a sphere of mean radius 6,371 km; inputs in degrees, result in metres.
     */
    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // The atan2 form stays numerically stable as a approaches 1 for near-antipodal points.
        return EARTH_M * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /** The smallest (most specific) zone containing [fix], or null — nested zones resolve to
     *  the innermost one. */
    fun zoneOf(fix: LocationFix?, zones: List<SafeZone>): SafeZone? {
        fix ?: return null
        // A fix exactly on a boundary counts as inside; among equal radii the first in list order
        // wins.
        return zones
            .filter { distanceM(fix.lat, fix.lon, it.lat, it.lon) <= it.radiusM }
            .minByOrNull { it.radiusM }
    }
}
