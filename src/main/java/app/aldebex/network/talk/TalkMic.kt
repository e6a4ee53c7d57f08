package app.aldebex.network.talk

import android.util.Log

/**
 * The talk capture entry point. Routes to the raw [MicSource] and — only
 * when [debugTone] is set — substitutes a [ToneSource] when the microphone
 * will not open. If that fallback fires, the log says so plainly.
 */
class TalkMic(
    private val debugTone: Boolean,
) : PcmSource {
    private val mic = MicSource()
    private var active: PcmSource? = null

    /**
     * Empty until a source has started.
     */
    override val effects: String get() = active?.effects.orEmpty()

    override fun start(onFrame: (ShortArray) -> Unit): Boolean {
        // The microphone is always tried first; the tone only stands in when debugTone is set.
        if (mic.start(onFrame)) {
            active = mic
            return true
        }
        if (!debugTone) return false
        Log.w("FanoosTalk", "debug build: the microphone did not open — sending a test tone instead")
        active = ToneSource()
        // ToneSource.start always reports success.
        return active!!.start(onFrame)
    }

    override fun stop() {
        // Does nothing when no source was started.
        active?.stop()
        active = null
    }
}
