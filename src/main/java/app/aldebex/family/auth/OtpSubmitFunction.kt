/*
 * Wraps OtpViewModel.submit as a no-argument function value, the same target as
 * OtpSubmitButtonFunction.
 */
package app.aldebex.family.auth

internal class OtpSubmitFunction(
    private val viewModel: OtpViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.submit()
    }
}
