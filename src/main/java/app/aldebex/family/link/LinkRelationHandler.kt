/*
 * Wraps LinkViewModel.onRelation as a (String) -> Unit callback, passing relations unchanged.
 */
package app.aldebex.family.link

class LinkRelationHandler(private val viewModel: LinkViewModel) : (String) -> Unit {
    override fun invoke(relation: String) =
        viewModel.onRelation(relation)
}
