package app.aldebex.family.care

import androidx.compose.runtime.MutableState

import app.aldebex.model.Contact

/**
 * Deletes nothing itself; it only records the id, replacing any id set earlier.
 */
private class ContactsScreenDeleteAction(
    private val contact: Contact,
    private val deleting: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Marks this contact as pending deletion (drives the confirmation dialog).
        deleting.value = contact.id
    }
}
