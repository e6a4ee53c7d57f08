package app.aldebex.engine.voice

import kotlinx.serialization.Serializable

/** What a spoken command asks for; [app.aldebex.engine.safety.SafetyCore] gives each its risk. */
@Serializable
enum class Intent {
    TIME, DATE, TODAY, READ_TEXT, READ_MESSAGES, NAVIGATE, HELP,
    CANCEL, CONFIRM_YES, CONFIRM_NO,
    VOICE_REPEAT, VOICE_LOUDER, VOICE_SLOWER, VOICE_FASTER, VOICE_STOP,
    TALK_ANSWER, TALK_END, TALK_DECLINE,
    DOSE_TAKEN, DOSE_UNSURE, DOSE_SNOOZE, SET_REMINDER, OPEN_APP,
    CALL, MESSAGE, SOS,
    PAYMENT, SETTINGS_CHANGE, FAMILY_ACCESS, DELETE_DATA,
    UNKNOWN,
}

/** The screens a spoken "open ..." can target. */
@Serializable
enum class VoiceScreen { HOME, MESSAGES, MEDS, CALLS, TODAY, READER }

/** An app on the senior's device that "open ..." can name. */
data class InstalledApp(val packageName: String, val label: String)
