/*
 * Casts the receiver to RegisterViewModel and runs submit, like RegisterSubmitRefA.
 */
package app.aldebex.family.auth


internal class RegisterSubmitRefB(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (receiver as RegisterViewModel).submit()
    }
}
