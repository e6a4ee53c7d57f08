/*
 * Wraps a RegisterViewModel as a one-argument function that forwards each call to its onRepeat.
 */
package app.aldebex.family.auth

/** Bound reference to [RegisterViewModel.onRepeat]. */
private class OnRepeatRef(private val receiver: RegisterViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.onRepeat(value)
    }
}
