package app.aldebex.family.media

import app.aldebex.model.SeniorSummary

/** Everything a composer's voice UI is drawing. */
data class VoiceUiState(
    val senior: SeniorSummary? = null,
    /** Whether voice messages are allowed. */
    val allowed: Boolean = true,
    val phase: VoicePhase = VoicePhase.Idle,
    /** Amplitude samples 0f..1f. */
    val levels: List<Float> = emptyList(),
    val playing: Boolean = false,
    val progress: Float = 0f,
)
