/*
 * Serializable location status: a mode plus an optional last fix, zone name and live-sharing
 * flags.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class LocationSummary(
    val mode: LocationMode,
    val lastFix: LocationFix? = null,
    val zoneName: String? = null,
    val sharingLive: Boolean = false,
    val liveActive: Boolean? = null,
)
