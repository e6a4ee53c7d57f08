package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * A transition across the zone [zoneId], with the position [fix] when one is known.
 */
@Serializable
data class ZoneTransitionReport(
    val zoneId: String,
    val transition: ZoneTransition,
    val at: Long,
    val fix: LocationFix? = null,
)
