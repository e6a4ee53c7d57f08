/*
 * A no-argument callback that calls the view model's startReorder each time it is invoked.
 */
package app.aldebex.family.care

private class ContactsScreenStartReorder(private val viewModel: ContactsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startReorder()
    }
}
