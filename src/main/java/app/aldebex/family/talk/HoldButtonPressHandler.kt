package app.aldebex.family.talk

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/**
 * Press handler of a hold-to-talk button: when enabled, the press callback runs on
 * pointer down and the release callback runs once the press ends or is cancelled.
 * The callbacks are read through [State], so the latest ones are used for each step.
 */
internal class HoldButtonPressHandler(
    private val enabledNow: State<Boolean>,
    private val pressNow: State<() -> Unit>,
    private val releaseNow: State<() -> Unit>,
) {
    suspend operator fun invoke(scope: PressGestureScope, @Suppress("UNUSED_PARAMETER") at: Offset) {
        // Enabled is checked only at press start, so a disabled press runs neither callback and
        // every press call gets exactly one release.
        if (!enabledNow.value) return
        pressNow.value()
        try {
            scope.tryAwaitRelease()
        } finally {
            // This also runs when the press is cancelled or the coroutine is cancelled.
            releaseNow.value()
        }
    }
}
