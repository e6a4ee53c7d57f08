/*
 * Calls submit on the receiver, which must be a ChangePasswordViewModel.
 */
package app.aldebex.family.auth


internal class ChangePasswordSubmitRefA(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (receiver as ChangePasswordViewModel).submit()
    }
}
