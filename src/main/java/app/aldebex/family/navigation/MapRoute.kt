package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/**
 * 地図画面へのルート。
 */
@Serializable
data object MapRoute
