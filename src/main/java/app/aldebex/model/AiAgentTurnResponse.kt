/*
 * Serializable result of one agent turn: content blocks plus a stop reason that defaults to
 * end_turn.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class AiAgentTurnResponse(
    val content: List<AiBlock>,
    
    
    val stopReason: String = "end_turn",
) {
    /**
     * Known stopReason values; the constructor default equals STOP_END_TURN.
     */
    companion object {
        const val STOP_END_TURN = "end_turn"
        const val STOP_TOOL_USE = "tool_use"
    }
}
