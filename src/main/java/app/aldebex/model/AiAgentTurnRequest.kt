/*
 * Serializable request pairing the conversation's message list with one AiAgentContext.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class AiAgentTurnRequest(
    val messages: List<AiMessage>,
    val context: AiAgentContext,
)
