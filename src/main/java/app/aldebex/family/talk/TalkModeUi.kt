package app.aldebex.family.talk

import app.aldebex.family.core.UiText

/**
 * What one tile says and does: whether its action is [enabled], and the [line] shown with it.
 */
data class TalkModeUi(
    val enabled: Boolean,
    val line: UiText,
    /** The senior's permission can be asked for. */
    val canAsk: Boolean = false,
    /** The senior's permission was asked for and is still pending. */
    val asked: Boolean = false,
    /** The live link is out of reach, so the tile sends a voice message instead. */
    val asVoiceMessage: Boolean = false,
)
