/*
 * Passes each string it receives to RegisterViewModel.onPassword, casting the receiver each time.
 */
package app.aldebex.family.auth


internal class RegisterPasswordRef(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(value: String) {
        (receiver as RegisterViewModel).onPassword(value)
    }
}
