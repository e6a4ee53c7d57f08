/*
 * Casts the receiver to ChangePasswordViewModel and runs submit, as ChangePasswordSubmitRefA does.
 */
package app.aldebex.family.auth


internal class ChangePasswordSubmitRefB(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (receiver as ChangePasswordViewModel).submit()
    }
}
