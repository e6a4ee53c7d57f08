/*
 * Wraps LinkViewModel.submit as a no-argument callback that triggers submission.
 */
package app.aldebex.family.link

class LinkSubmitHandler(private val viewModel: LinkViewModel) : () -> Unit {
    override fun invoke() =
        viewModel.submit()
}
