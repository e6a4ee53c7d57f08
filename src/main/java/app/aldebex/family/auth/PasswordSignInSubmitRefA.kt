/*
 * Calls submit on the receiver, which must be a PasswordSignInViewModel.
 */
package app.aldebex.family.auth


internal class PasswordSignInSubmitRefA(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (receiver as PasswordSignInViewModel).submit()
    }
}
