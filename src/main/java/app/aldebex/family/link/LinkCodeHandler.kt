/*
 * Wraps LinkViewModel.onCode as a (String) -> Unit callback, passing codes unchanged.
 */
package app.aldebex.family.link

class LinkCodeHandler(private val viewModel: LinkViewModel) : (String) -> Unit {
    override fun invoke(code: String) =
        viewModel.onCode(code)
}
