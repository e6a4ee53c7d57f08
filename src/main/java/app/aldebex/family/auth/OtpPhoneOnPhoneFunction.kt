/*
 * Wraps PhoneViewModel.onPhone as a one-argument function value and passes each phone input on
 * unchanged.
 */
package app.aldebex.family.auth

internal class OtpPhoneOnPhoneFunction(
    private val viewModel: PhoneViewModel,
) : Function1<String, Unit> {
    override fun invoke(phone: String) {
        viewModel.onPhone(phone)
    }
}
