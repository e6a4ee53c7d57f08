package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/** Timeline screen; takes no arguments. */
@Serializable
data object TimelineRoute
