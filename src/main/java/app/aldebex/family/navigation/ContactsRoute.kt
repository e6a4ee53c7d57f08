package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/** 家族端：連絡先の管理。 */
@Serializable
data class ContactsRoute(val seniorId: String)
