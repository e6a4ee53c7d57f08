package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A typed content block, serialized polymorphically by its serial name.
 *
 * - [Text] carries prose.
 * - [ToolUse] is a tool call with an id, a tool name and its JSON input.
 * - [ToolResult] is the result for the [ToolUse] with the matching id.
 * - [Unknown] stands for a block type that is not modelled.
 */
@Serializable
sealed interface AiBlock {
    @Serializable
    @SerialName("text")
    data class Text(
        val text: String,
    ) : AiBlock

    /**
     * A missing input decodes as an empty JSON object, so callers never see a null input.
     */
    @Serializable
    @SerialName("tool_use")
    data class ToolUse(
        val id: String,
        val name: String,
        val input: JsonObject = JsonObject(emptyMap()),
    ) : AiBlock

    /**
     * Matched to its call by toolUseId; absent content and isError decode as empty text and false.
     */
    @Serializable
    @SerialName("tool_result")
    data class ToolResult(
        val toolUseId: String,
        val content: String = "",
        val isError: Boolean = false,
    ) : AiBlock

    @Serializable
    @SerialName("unknown")
    data object Unknown : AiBlock
}
