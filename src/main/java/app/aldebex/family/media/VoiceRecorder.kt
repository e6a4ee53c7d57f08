package app.aldebex.family.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Records a single voice clip to an m4a (AAC/mono/64kbps) in the
 * app cache: [start] begins recording, [stop] finishes it.
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var startedAt: Long = 0

    /** Cache file of the current or last recording, if any. */
    var file: File? = null
        private set

    val isRecording: Boolean get() = recorder != null

    /** Starts recording. Returns false if the device can't record. */
    fun start(): Boolean {
        // Only one clip is kept in the cache at a time.
        stopQuietly()
        dropFile()
        val out = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            MediaRecorder()
        }
        return try {
            // MediaRecorder needs the source, then format, then encoder; a wrong order throws and
            // start returns false.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44_100)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioChannels(1)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            file = out
            startedAt = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            r.release()
            out.delete()
            false
        }
    }

    /** Normalized input amplitude 0f..1f. */
    fun level(): Float {
        val max = recorder?.let { r ->
            runCatching { r.maxAmplitude }.getOrDefault(0)
        } ?: 0
        // MediaRecorder amplitude is 0..32767.
        return max / 32767f
    }

    fun elapsedMs(): Long =
        if (recorder != null) System.currentTimeMillis() - startedAt else 0

    /**
     * Stops and finalizes. Returns the duration in ms, or null if the clip was
     * shorter than [MIN_MS] — such clips are discarded.
     */
    fun stop(): Long? {
        val r = recorder ?: return null
        // Taken before stop() so finalizing time isn't counted.
        val duration = System.currentTimeMillis() - startedAt
        // Cleared before stop() so isRecording is false even if stop() throws.
        recorder = null
        return try {
            r.stop()
            // A 450 ms clip is deleted and returns null.
            if (duration < MIN_MS) {
                dropFile()
                null
            } else {
                duration
            }
        } catch (e: RuntimeException) {
            // stop() can throw if no valid audio was captured.
            dropFile()
            null
        } finally {
            // The recorder is released on every path.
            r.release()
        }
    }

    /**
     * Keeps the file; discard() also deletes it.
     */
    fun stopQuietly() {
        recorder?.let {
            runCatching { it.stop() }
            it.release()
        }
        recorder = null
    }

    fun discard() {
        stopQuietly()
        dropFile()
    }

    private fun dropFile() {
        file?.delete()
        file = null
    }

    companion object {
        const val MIN_MS = 600L
    }
}
