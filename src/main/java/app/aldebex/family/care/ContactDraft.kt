/*
 * Holds a contact as editable form fields and converts it to and from Contact: of fills a draft
 * from a saved contact, valid decides whether it may be saved, and toContact trims and cleans the
 * fields.
 */
package app.aldebex.family.care

import app.aldebex.family.core.Phones
import app.aldebex.model.Contact
import kotlinx.serialization.Serializable

/** Editable form state for a [Contact]. */
@Serializable
data class ContactDraft(
    val id: String,
    val name: String = "",
    val relation: String = "",
    val phones: List<String> = listOf(""),
    val isEmergency: Boolean = false,
    val aliases: String = "",
    val photoMediaId: String? = null,
    val order: Int = 0,
    val linkedMemberId: String? = null,
) {
    /**
     * Needs a name with non-whitespace text and at least one phone that Phones.cleanAny accepts;
     * other entries may be blank, since toContact drops them.
     */
    val valid: Boolean get() = name.isNotBlank() && phones.any { Phones.cleanAny(it) != null }

    /**
     * Aliases split on both the Arabic and ASCII comma, so "A، B,,C" gives [A, B, C]; phones are
     * cleaned, rejected ones dropped, then deduplicated.
     */
    fun toContact(): Contact = Contact(
        id = id,
        name = name.trim(),
        relation = relation.trim().ifEmpty { null },
        phones = phones.mapNotNull(Phones::cleanAny).distinct(),
        photoMediaId = photoMediaId,
        order = order,
        isEmergency = isEmergency,
        aliases = aliases.split('،', ',').map { it.trim() }.filter { it.isNotEmpty() },
        linkedMemberId = linkedMemberId,
    )

    companion object {
        // An empty phone list becomes one blank entry, like the default; aliases joined with "، "
        // split back in toContact.
        fun of(c: Contact) = ContactDraft(
            id = c.id, name = c.name, relation = c.relation.orEmpty(),
            phones = c.phones.ifEmpty { listOf("") }, isEmergency = c.isEmergency,
            aliases = c.aliases.joinToString("، "), photoMediaId = c.photoMediaId,
            order = c.order, linkedMemberId = c.linkedMemberId,
        )
    }
}
