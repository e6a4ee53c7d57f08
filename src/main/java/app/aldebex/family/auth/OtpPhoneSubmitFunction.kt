/*
 * Wraps PhoneViewModel.submit as a no-argument function value and forwards each call.
 */
package app.aldebex.family.auth

internal class OtpPhoneSubmitFunction(
    private val viewModel: PhoneViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.submit()
    }
}
