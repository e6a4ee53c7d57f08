/*
 * Wraps OtpViewModel.onCode as a one-argument function value and passes each code on unchanged.
 */
package app.aldebex.family.auth

internal class OtpOnCodeFunction(
    private val viewModel: OtpViewModel,
) : Function1<String, Unit> {
    override fun invoke(code: String) {
        viewModel.onCode(code)
    }
}
