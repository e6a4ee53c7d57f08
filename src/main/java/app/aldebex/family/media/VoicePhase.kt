package app.aldebex.family.media

/** Phases of the voice note flow. */
sealed interface VoicePhase {
    /** Nothing captured yet. */
    data object Idle : VoicePhase

    /** Recording in progress for [elapsedMs]. */
    data class Recording(val elapsedMs: Long) : VoicePhase

    /** A finished recording of [durationMs]. */
    data class Recorded(val durationMs: Long) : VoicePhase

    /**
     * The finished clip is being delivered; no duration is kept in this phase.
     */
    data object Sending : VoicePhase

    /** Just delivered. */
    data object Sent : VoicePhase
}
