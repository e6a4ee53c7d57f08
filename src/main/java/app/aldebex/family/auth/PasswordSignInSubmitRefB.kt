/*
 * Casts the receiver to PasswordSignInViewModel and runs submit, as PasswordSignInSubmitRefA does.
 */
package app.aldebex.family.auth


internal class PasswordSignInSubmitRefB(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (receiver as PasswordSignInViewModel).submit()
    }
}
