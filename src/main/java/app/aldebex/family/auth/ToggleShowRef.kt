/*
 * Wraps a RegisterViewModel as a no-argument function that calls its toggleShow.
 */
package app.aldebex.family.auth

/** Bound reference to [RegisterViewModel.toggleShow]. */
private class ToggleShowRef(private val receiver: RegisterViewModel) : () -> Unit {
    override fun invoke() {
        receiver.toggleShow()
    }
}
