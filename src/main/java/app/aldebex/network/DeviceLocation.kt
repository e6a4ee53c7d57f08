package app.aldebex.network

import app.aldebex.model.LocationFix
import kotlinx.serialization.Serializable

/** The senior device's own last location report. */
@Serializable
data class DeviceLocation(val fix: LocationFix? = null)
