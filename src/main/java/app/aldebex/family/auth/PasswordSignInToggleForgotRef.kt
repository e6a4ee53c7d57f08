package app.aldebex.family.auth


/**
 * Casts the receiver to PasswordSignInViewModel and calls toggleForgot each time.
 */
internal class PasswordSignInToggleForgotRef(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (receiver as PasswordSignInViewModel).toggleForgot()
    }
}
