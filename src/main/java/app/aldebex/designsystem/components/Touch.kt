package app.aldebex.designsystem.components

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import app.aldebex.designsystem.theme.LocalAldebexTokens
import app.aldebex.model.TouchMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Optional hook that speaks a control's label when spoken labels are enabled
 * in the active tokens.
 */
val LocalLabelSpeaker = staticCompositionLocalOf<((String) -> Unit)?> { null }

/**
 * Attaches the active touch behavior to a non-Material element.
 *
 * TAP  — single tap fires [onClick] immediately.
 * HOLD — pressing and holding for the configured hold time fires [onClick];
 *        releasing earlier cancels it.
 *
 * Both paths are debounced against [AldebexTokens.touch.debounceMs].
 *
 * Spoken labels — [label] is passed to [LocalLabelSpeaker] on press (HOLD) or on fire (TAP).
 *
 * @param ignoreHold forces tap behavior even in HOLD mode.
 */
fun Modifier.aldebexClickable(
    label: String,
    enabled: Boolean = true,
    role: Role = Role.Button,
    ignoreHold: Boolean = false,
    onClick: () -> Unit,
): Modifier = composed {
    val tokens = LocalAldebexTokens.current
    val touch = tokens.touch
    val haptics = LocalHapticFeedback.current
    // Reading through the State object gives fire a stable key, while it still calls the latest
    // onClick without being rebuilt.
    val currentOnClickState = rememberUpdatedState(onClick)
    val currentOnClick by currentOnClickState

    // -1 means never fired, so the first activation always passes the debounce.
    var lastFire by remember { mutableLongStateOf(-1L) }
    val scope = rememberCoroutineScope()
    val speaker = LocalLabelSpeaker.current
    val sayer = if (tokens.voice.spokenLabels) speaker else null

    val isHoldMode = touch.mode == TouchMode.HOLD && !ignoreHold

    val fire = remember(touch, haptics, isHoldMode, sayer, label, currentOnClickState) {
        {
            // Uptime is monotonic, so wall-clock changes cannot shorten or stretch the debounce
            // window.
            val now = SystemClock.uptimeMillis()
            // With debounceMs 500 and lastFire 1000, an activation at 1400 is dropped and one at
            // 1500 fires.
            if (lastFire < 0L || now - lastFire >= touch.debounceMs) {
                lastFire = now
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                // In TAP mode there is no hold-speaker; fire speaks immediately.
                // In HOLD mode the label is already spoken in onPress, do not repeat.
                if (!isHoldMode) sayer?.invoke(label)
                currentOnClick()
            }
        }
    }

    when {
        // Disabled keeps only the role: no click action and no gesture handling.
        !enabled -> Modifier.semantics { this.role = role }

        // HOLD mode, no escape hatch: full press-hold with physical press gesture.
        touch.mode == TouchMode.HOLD && !ignoreHold ->
            Modifier
                .semantics {
                    this.role = role
                    // Accessibility activation fires at once, with no hold; returning true reports
                    // it handled.
                    onClick(label) { fire(); true }
                }
                .pointerInput(touch.holdMs, fire, sayer, label) {
                    detectTapGestures(
                        onPress = {
                            sayer?.invoke(label)
                            val job = scope.launch {
                                // Released after 300 ms with holdMs 800, the job is cancelled
                                // during the delay and fire never runs.
                                delay(touch.holdMs.toLong())
                                fire()
                            }
                            tryAwaitRelease()
                            job.cancel()
                        },
                    )
                }

        // TAP mode or ignoreHold: fire on click, speak on click if spoken labels are on.
        // No sustained gesture required.
        else ->
            Modifier.clickable(
                onClickLabel = label,
                role = role,
                onClick = { fire() },
            )
    }
}
