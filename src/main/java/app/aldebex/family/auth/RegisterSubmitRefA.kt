/*
 * Calls submit on the receiver, which must be a RegisterViewModel.
 */
package app.aldebex.family.auth


internal class RegisterSubmitRefA(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (receiver as RegisterViewModel).submit()
    }
}
