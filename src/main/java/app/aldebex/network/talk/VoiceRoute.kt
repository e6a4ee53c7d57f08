package app.aldebex.network.talk

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * The call-mode audio route. Saves the audio mode and speaker state found on
 * [enter] and restores them on [leave].
 */
class VoiceRoute(context: Context) {
    /**
     * May be null; every method then does nothing.
     */
    private val am = context.getSystemService(AudioManager::class.java)
    private var savedMode: Int? = null
    private var savedSpeaker: Boolean? = null

    /** A call opened outside the app holds the route; entering call mode
     *  under it would fight the dialer, so the caller must defer. */
    fun busyElsewhere(): Boolean = (am?.mode == AudioManager.MODE_IN_CALL)
        || (am?.mode == AudioManager.MODE_IN_COMMUNICATION && savedMode == null)

    /** Enters call mode and sets the initial speaker. Idempotent: the first
     *  caller saves what it found, so the matching [leave] restores it. */
    fun enter(speaker: Boolean) {
        val m = am ?: return
        // Saved only on the first enter, so a repeat call does not record our own
        // MODE_IN_COMMUNICATION as the original.
        if (savedMode == null) {
            savedMode = m.mode
            savedSpeaker = m.isSpeakerphoneOn
        }
        // If the mode cannot be set, the error is ignored and the old mode stays.
        runCatching { m.mode = AudioManager.MODE_IN_COMMUNICATION }
        setSpeaker(speaker)
    }

    /** Moves the route mid-call. */
    fun setSpeaker(on: Boolean) {
        val m = am ?: return
        // API 31+ routes through the communication device; older versions use the speakerphone
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (on) {
                // If no built-in speaker is listed, the route is left as it is.
                m.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { runCatching { m.setCommunicationDevice(it) } }
            } else {
                runCatching { m.clearCommunicationDevice() }
            }
        } else {
            @Suppress("DEPRECATION") run { runCatching { m.isSpeakerphoneOn = on } }
        }
    }

    /** Restores the route saved by [enter]. */
    fun leave() {
        val m = am ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the saved speaker flag is not reapplied; clearing the device gives the
            // default route back.
            runCatching { m.clearCommunicationDevice() }
        } else {
            @Suppress("DEPRECATION")
            savedSpeaker?.let { prev -> runCatching { m.isSpeakerphoneOn = prev } }
        }
        savedMode?.let { prev -> runCatching { m.mode = prev } }
        // Cleared so busyElsewhere again treats communication mode as held by someone else, and
        // the next enter saves afresh.
        savedMode = null
        savedSpeaker = null
    }
}
