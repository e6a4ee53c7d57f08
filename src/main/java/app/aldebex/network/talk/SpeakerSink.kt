/*
 * Plays each PCM block on a streaming `AudioTrack` that the first `write` builds and that is
 * rebuilt whenever a block arrives at a different rate. The track and its rate are shared between
 * the writer and `stop`, which releases the track and clears both fields so the next `write`
 * builds afresh.
 */
package app.aldebex.network.talk

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.max

/** Plays PCM through the speaker with `VOICE_COMMUNICATION` usage. The track
 *  opens on the first block and is reopened when the sample rate changes. */
class SpeakerSink : PcmSink {
    @Volatile
    private var track: AudioTrack? = null
    @Volatile
    private var rate = 0

    override fun start() = Unit

    override fun write(pcm: ShortArray, rate: Int) {
        // With no track the block is dropped without error.
        val t = trackFor(rate) ?: return
        runCatching { t.write(pcm, 0, pcm.size) }
    }

    private fun trackFor(rate: Int): AudioTrack? {
        track?.let { if (this.rate == rate) return it }
        track?.let { runCatching { it.stop() }; runCatching { it.release() } }
        val min = AudioTrack.getMinBufferSize(
            rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer holds at least three 20 ms mono 16-bit blocks, e.g. 16 * 20 * 2 * 3 = 1920
        // bytes at 16 kHz, or the device minimum if larger.
        val t = runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(max(min, rate / 1000 * 20 * 2 * 3))
                .apply {
                    setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                }
                .build()
        }.getOrNull() ?: return null
        runCatching { t.play() }
        track = t
        this.rate = rate
        return t
    }

    override fun stop() {
        // Pausing and flushing first discards audio still queued, so nothing plays after `stop`.
        track?.let { t -> runCatching { t.pause(); t.flush(); t.stop() }; runCatching { t.release() } }
        track = null
        rate = 0
    }
}
