/*
 * A no-argument callback that passes the captured contact's id to the onEdit handler.
 */
package app.aldebex.family.care

import app.aldebex.model.Contact

private class ContactsScreenEditAction(
    private val onEdit: (String) -> Unit,
    private val contact: Contact,
) : () -> Unit {
    override fun invoke() {
        onEdit(contact.id)
    }
}
