/*
 * Passes each string it receives to PasswordSignInViewModel.onPhone, casting the receiver on every
 * call.
 */
package app.aldebex.family.auth


internal class PasswordSignInPhoneRef(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(value: String) {
        (receiver as PasswordSignInViewModel).onPhone(value)
    }
}
