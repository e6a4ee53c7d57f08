/*
 * Wraps NameViewModel.onName as a one-argument function value and passes each name on unchanged.
 */
package app.aldebex.family.auth

internal class NameOnNameFunction(
    private val viewModel: NameViewModel,
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        viewModel.onName(name)
    }
}
