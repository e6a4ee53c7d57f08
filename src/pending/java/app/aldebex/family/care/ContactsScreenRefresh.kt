/*
 * A no-argument callback that calls the view model's refresh each time it is invoked.
 */
package app.aldebex.family.care

private class ContactsScreenRefresh(private val viewModel: ContactsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
