package app.aldebex.family.talk

import app.aldebex.family.core.UiText
import app.aldebex.model.TalkAvailability
import app.aldebex.model.TalkSession
import app.aldebex.network.talk.TalkEngine

/** State of the talk screen. */
data class TalkUiState(
    val name: String = "",
    val availability: TalkAvailability? = null,
    val ptt: TalkModeUi = TalkMapper.ptt(null, ""),
    val call: TalkModeUi = TalkMapper.call(null, ""),
    /** A press is physically held on the button. */
    val pressing: Boolean = false,
    val pttLine: UiText? = null,
    val sending: Boolean = false,
    val recordingMessage: Boolean = false,
    val hearing: Boolean = false,
    val level: Float = 0f,
    val offerVoiceMessage: Boolean = false,
    val callLine: UiText? = null,
    val callLive: Boolean = false,
    val callOver: Boolean = false,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val liveAt: Long? = null,
    val session: TalkSession? = null,
    val stats: TalkEngine.Stats? = null,
    val message: UiText? = null,
)
