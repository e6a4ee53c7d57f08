/*
 * Casts the receiver to ChangePasswordViewModel and calls toggleShow, like
 * ChangePasswordToggleShowRefA.
 */
package app.aldebex.family.auth


internal class ChangePasswordToggleShowRefB(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (receiver as ChangePasswordViewModel).toggleShow()
    }
}
