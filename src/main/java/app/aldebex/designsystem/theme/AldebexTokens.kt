package app.aldebex.designsystem.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.aldebex.model.CaptionMode
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.FeedbackConfig
import app.aldebex.model.Layout
import app.aldebex.model.ModuleId
import app.aldebex.model.TouchConfig
import app.aldebex.model.VoiceConfig
import app.aldebex.model.VoiceReplies

/**
 * The app's design tokens, together with the user's display and accessibility settings.
 */
data class AldebexTokens(
    val colors: AldebexColorScheme,
    val type: AldebexTypeScale = AldebexTypeScale(),
    val typeScale: Float = 1f,
    val minTarget: Dp = 56.dp,
    val targetGap: Dp = 12.dp,
    val spaceUnit: Dp = 8.dp,
    val tileCorner: Dp = 28.dp,
    val motionMs: Int = 250,
    /** How modules are shown on the launcher, from settings. */
    val layout: Layout = Layout.GRID,
    /** Motor accessibility, from settings. */
    val touch: TouchConfig = TouchConfig(),
    /** How replies are given, from settings. */
    val voice: VoiceConfig = VoiceConfig(),
    /** Haptic + sound feedback, from settings. */
    val feedback: FeedbackConfig = FeedbackConfig(),
    val photoFirst: Boolean = false,
    /** How much confirmation sensitive actions get. */
    val confirm: ConfirmLevel = ConfirmLevel.STANDARD,
    /** How long SOS counts down before sending, in seconds, from settings. */
    val sosCountdownS: Int = 5,
    /** Seed for the wave pattern shown for AI speech, from settings. */
    val waveSeed: Long = 0L,
    /** How the AI addresses the user, from settings. */
    val addressAs: String = "",
    /** The modules shown on the launcher, from settings. */
    val modules: Set<ModuleId> = ModuleId.defaults,
) {
    /** Convenience: whether any captions overlay should be rendered. */
    val showCaptions: Boolean get() = voice.captions != CaptionMode.OFF

    /** Convenience: whether the AI should default to text-first replies. */
    val textFirst: Boolean get() = voice.replies == VoiceReplies.TEXT_FIRST

}
