/*
 * Serializable proposal combining an intent, its slots, a confidence score and an optional
 * clarification.
 */
package app.aldebex.engine.voice

import kotlinx.serialization.Serializable

/**
 * Only intent and confidence have no defaults, so callers must always supply both.
 */
@Serializable
data class ActionProposal(
    val intent: Intent,
    val slots: Slots = Slots(),
    val confidence: Float,
    val needsClarification: Clarification? = null,
    val utterance: String = "",
    val utteranceId: String? = null,
)
