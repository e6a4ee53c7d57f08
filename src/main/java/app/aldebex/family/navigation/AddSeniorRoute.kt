package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/** 家族端：見守る人の追加。 */
@Serializable
data object AddSeniorRoute
