package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/** Welcome screen. */
@Serializable
data object WelcomeRoute
