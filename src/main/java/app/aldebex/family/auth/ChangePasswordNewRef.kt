/*
 * Passes each string it receives to ChangePasswordViewModel.onNew, casting the receiver on every
 * call.
 */
package app.aldebex.family.auth


internal class ChangePasswordNewRef(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(value: String) {
        (receiver as ChangePasswordViewModel).onNew(value)
    }
}
