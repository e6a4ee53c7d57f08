/*
 * Wraps OtpViewModel.submit as a no-argument function value, the same target as OtpSubmitFunction.
 */
package app.aldebex.family.auth

internal class OtpSubmitButtonFunction(
    private val viewModel: OtpViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.submit()
    }
}
