/*
 * Wraps LinkViewModel.onNote as a (String) -> Unit callback, passing notes unchanged.
 */
package app.aldebex.family.link

class LinkNoteHandler(private val viewModel: LinkViewModel) : (String) -> Unit {
    override fun invoke(note: String) =
        viewModel.onNote(note)
}
