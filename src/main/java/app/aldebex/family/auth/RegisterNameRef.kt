/*
 * Passes each string it receives to RegisterViewModel.onName, casting the receiver each time.
 */
package app.aldebex.family.auth


internal class RegisterNameRef(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(value: String) {
        (receiver as RegisterViewModel).onName(value)
    }
}
