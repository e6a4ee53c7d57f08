/*
 * A no-argument callback that calls the view model's saveOrder each time it is invoked.
 */
package app.aldebex.family.care

private class ContactsScreenSaveOrder(private val viewModel: ContactsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.saveOrder()
    }
}
