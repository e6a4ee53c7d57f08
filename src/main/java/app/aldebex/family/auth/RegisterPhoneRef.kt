/*
 * Passes each string it receives to RegisterViewModel.onPhone, casting the receiver each time.
 */
package app.aldebex.family.auth


internal class RegisterPhoneRef(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(value: String) {
        (receiver as RegisterViewModel).onPhone(value)
    }
}
