package app.aldebex.family.media

import android.media.MediaPlayer
import java.io.File

/** Plays a voice file, one at a time, remembering which key is playing. */
class VoicePlayer {
    private var player: MediaPlayer? = null

    /** Key of the message currently playing; null when idle. */
    var currentKey: String? = null
        private set

    /**
     * Reading state on a released or errored player can throw; that counts as not playing.
     */
    val isPlaying: Boolean
        get() = runCatching { player?.isPlaying ?: false }.getOrDefault(false)

    /**
     * Starts playing [file]; invokes [onDone] when playback completes.
     * Returns false if playback could not start.
     */
    fun play(key: String, file: File, onDone: () -> Unit): Boolean {
        // Releases any earlier player and clears its key, so only one clip ever plays.
        stop()
        val p = MediaPlayer()
        return try {
            p.setDataSource(file.absolutePath)
            // The listener calls stop() first, so player and currentKey are already cleared when
            // onDone runs.
            p.setOnCompletionListener {
                stop()
                onDone()
            }
            p.prepare()
            p.start()
            player = p
            currentKey = key
            true
        } catch (e: Exception) {
            p.release()
            false
        }
    }

    /** 0f..1f progress of the current playback. */
    fun progress(): Float {
        val p = player ?: return 0f
        return runCatching {
            // For example, 1500 ms into a 3000 ms clip gives 0.5f.
            if (p.duration > 0) p.currentPosition.toFloat() / p.duration else 0f
        }.getOrDefault(0f)
    }

    fun stop() {
        player?.let {
            runCatching { it.stop() }
            it.release()
        }
        player = null
        currentKey = null
    }
}
