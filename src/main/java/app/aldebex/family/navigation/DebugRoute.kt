package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/** 開発用。 */
@Serializable
data object DebugRoute
