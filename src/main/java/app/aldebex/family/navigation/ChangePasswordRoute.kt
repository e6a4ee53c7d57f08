package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/** パスワード変更。 */
@Serializable
data object ChangePasswordRoute
