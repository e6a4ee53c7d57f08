/*
 * A navigation destination for one senior; contactId defaults to null, so seniorId alone can build
 * it.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ContactEditRoute(val seniorId: String, val contactId: String? = null)
