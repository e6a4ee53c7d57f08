package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/** SOS history for one senior. */
@Serializable
data class SosHistoryRoute(val seniorId: String)
