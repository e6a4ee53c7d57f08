package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/** Home-zones editor route, keyed by `seniorId`. */
@Serializable
data class ZonesRoute(val seniorId: String)
