package app.aldebex.family.talk

import app.aldebex.model.TalkSession
import app.aldebex.model.TalkSignal
import app.aldebex.network.talk.TalkEngine
import app.aldebex.network.talk.VoiceChannel
import kotlinx.coroutines.flow.StateFlow

/** The opened link, as the screen sees it. */
interface TalkLink {
    val link: StateFlow<VoiceChannel.Link>
    val state: StateFlow<TalkSession?>
    val hearing: StateFlow<Boolean>
    val level: StateFlow<Float>
    val stats: StateFlow<TalkEngine.Stats>

    /** Whether playback has finished what it was told. */
    val backlogEmpty: Boolean

    /** Decides whether sending is currently allowed. */
    var canSend: () -> Boolean

    fun send(signal: TalkSignal)
    fun setSpeaker(on: Boolean)
    fun flush()
    fun dropBacklog()
    /**
     * Returns a Boolean that the caller must check, since capture may not begin.
     */
    fun startCapture(): Boolean
    fun stopCapture()
    fun close()
}
