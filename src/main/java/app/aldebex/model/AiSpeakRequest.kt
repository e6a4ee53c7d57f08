package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Żądanie syntezy mowy dla [text]. Opcjonalny [rate] steruje tempem mowy.
 */
@Serializable
data class AiSpeakRequest(
    val text: String,
    val rate: Float? = null,
)
