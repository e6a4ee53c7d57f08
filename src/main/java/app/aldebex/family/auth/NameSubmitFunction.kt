/*
 * Wraps NameViewModel.submit as a no-argument function value and forwards each call.
 */
package app.aldebex.family.auth

internal class NameSubmitFunction(
    private val viewModel: NameViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.submit()
    }
}
