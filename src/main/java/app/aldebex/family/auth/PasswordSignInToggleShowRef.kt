package app.aldebex.family.auth


/**
 * Casts the receiver to PasswordSignInViewModel and calls toggleShow each time.
 */
internal class PasswordSignInToggleShowRef(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (receiver as PasswordSignInViewModel).toggleShow()
    }
}
