package app.aldebex.model

import kotlinx.serialization.Serializable

/** A transcript: [text] plus any alternative readings in [alternatives]. */
@Serializable
data class AiTranscript(
    val text: String = "",
    val alternatives: List<String> = emptyList(),
)
