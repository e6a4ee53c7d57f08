package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/** サークル。 */
@Serializable
data object CirclesRoute
