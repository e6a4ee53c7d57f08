package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/** Detail of one SOS incident of a senior. */
@Serializable
data class SosRoute(val seniorId: String, val sosId: String)
