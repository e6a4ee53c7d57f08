package app.aldebex.family.gift

import kotlinx.serialization.Serializable

/**
 * A contact carried by the gift: an id, the display name, the relation, and the phone number.
 */
@Serializable
data class GiftContact(val id: String, val name: String, val relation: String, val phone: String)
