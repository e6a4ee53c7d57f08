/*
 * Records 16 kHz mono 16-bit audio from the voice-communication source and delivers it in
 * 320-sample frames. start builds and checks the AudioRecord, attaches each available platform
 * effect and notes its short name, and then starts recording. It then runs a dedicated
 * urgent-audio thread that calls onFrame only with completely filled frames. stop clears the
 * running flag, waits briefly for the thread, and releases the effects and the recorder. The level
 * helper turns a frame's RMS into a 0–1 value.
 */
package app.aldebex.network.talk

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Process
import kotlin.math.log10
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Mic capture producing 16 kHz mono frames of 320 samples. The platform echo
 * canceller, noise suppressor and gain control are attached to the recording
 * session when available.
 */
class MicSource : PcmSource {
    /**
     * Effects tied to the current recording session. They are released and cleared together with
     * the recorder.
     */
    private val audioEffects = ArrayList<AudioEffect>()
    /**
     * Space-separated short names such as "AEC NS AGC", covering only the effects that were
     * created.
     */
    @Volatile private var effectNames = ""
    override val effects: String
        get() = effectNames
    @Volatile private var record: AudioRecord? = null
    @Volatile private var running = false
    @Volatile private var thread: Thread? = null

    @SuppressLint("MissingPermission")
    override fun start(onFrame: (ShortArray) -> Unit): Boolean {
        // A repeated start while running returns true and keeps the original callback.
        if (running) return true
        val minBuffer = AudioRecord.getMinBufferSize(
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // A non-positive size means this configuration is unsupported or could not be queried.
        if (minBuffer <= 0) return false
        val candidate = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                16_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuffer, 2560),
            )
        }.getOrNull() ?: return false
        // Construction can succeed with an uninitialized recorder, so its state is checked before
        // use.
        if (candidate.state != AudioRecord.STATE_INITIALIZED) {
            candidate.release()
            return false
        }
        val names = ArrayList<String>()
        if (AcousticEchoCanceler.isAvailable()) {
            // An effect is kept and named whenever create returns non-null, even if enabling it
            // throws.
            AcousticEchoCanceler.create(candidate.audioSessionId)?.also {
                runCatching { it.setEnabled(true) }
                audioEffects.add(it)
                names.add("AEC")
            }
        }
        if (NoiseSuppressor.isAvailable()) {
            NoiseSuppressor.create(candidate.audioSessionId)?.also {
                runCatching { it.setEnabled(true) }
                audioEffects.add(it)
                names.add("NS")
            }
        }
        if (AutomaticGainControl.isAvailable()) {
            AutomaticGainControl.create(candidate.audioSessionId)?.also {
                runCatching { it.setEnabled(true) }
                audioEffects.add(it)
                names.add("AGC")
            }
        }
        effectNames = names.joinToString(" ")
        // A recording start failure releases the effects and the recorder and makes start return
        // false.
        runCatching { candidate.startRecording() }.onFailure {
            release(candidate)
            return false
        }
        if (candidate.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            release(candidate)
            return false
        }
        record = candidate
        running = true
        val capture = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            while (running) {
                // A fresh array for each frame, since it is handed to onFrame.
                val frame = ShortArray(320)
                var offset = 0
                // Partial reads are accumulated until the frame is full or capture stops.
                while (offset < frame.size && running) {
                    val read = candidate.read(frame, offset, frame.size - offset)
                    if (read <= 0) break
                    offset += read
                }
                // A short or failed read discards the partial frame and sleeps 5 ms before
                // retrying. onFrame runs on this capture thread.
                if (offset == frame.size) onFrame(frame) else if (running) Thread.sleep(5)
            }
        }, "fanoos-talk-mic")
        capture.start()
        thread = capture
        return true
    }

    override fun stop() {
        running = false
        // Waits at most 300 ms, and then releases the recorder whether or not the thread has
        // exited.
        thread?.let { runCatching { it.join(300) } }
        thread = null
        record?.let { release(it) }
        record = null
    }

    private fun release(target: AudioRecord) {
        audioEffects.forEach { runCatching { it.release() } }
        audioEffects.clear()
        runCatching { target.stop() }
        runCatching { target.release() }
    }

    companion object {
        /** Loudness in [0,1], mapped from the frame's RMS level in dB. */
        fun level(pcm: ShortArray): Float {
            // Empty input gives 0.
            if (pcm.isEmpty()) return 0f
            var sum = 0.0
            for (sample in pcm) sum += (sample * sample).toDouble()
            val rms = sqrt(sum / pcm.size)
            // RMS is clamped to at least 1, so silence maps to 0 dB rather than log10(0).
            val db = 20 * log10(rms.coerceAtLeast(1.0))
            // Maps 30–80 dB linearly onto 0–1; for example, an RMS of 1000 gives 60 dB and a level
            // of 0.6.
            return ((db - 30) / 50).toFloat().coerceIn(0f, 1f)
        }
    }
}
