package app.aldebex.family.auth


/**
 * Casts the receiver to RegisterViewModel and calls toggleShow each time.
 */
internal class RegisterToggleShowRef(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (receiver as RegisterViewModel).toggleShow()
    }
}
