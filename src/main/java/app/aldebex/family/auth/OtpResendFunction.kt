/*
 * Wraps OtpViewModel.resend as a no-argument function value and forwards each call.
 */
package app.aldebex.family.auth

internal class OtpResendFunction(
    private val viewModel: OtpViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.resend()
    }
}
