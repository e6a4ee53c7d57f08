/*
 * Moves the captured contact by an offset of -1 through the view model; the move-down action
 * passes 1.
 */
package app.aldebex.family.care

import app.aldebex.model.Contact

private class ContactsScreenMoveUpAction(
    private val viewModel: ContactsViewModel,
    private val contact: Contact,
) : () -> Unit {
    override fun invoke() {
        viewModel.move(contact.id, -1)
    }
}
