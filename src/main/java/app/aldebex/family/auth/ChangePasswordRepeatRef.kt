/*
 * Passes each string it receives to ChangePasswordViewModel.onRepeat, casting the receiver on
 * every call.
 */
package app.aldebex.family.auth


internal class ChangePasswordRepeatRef(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(value: String) {
        (receiver as ChangePasswordViewModel).onRepeat(value)
    }
}
