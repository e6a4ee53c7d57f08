package app.aldebex.model

import kotlinx.serialization.json.JsonObject

/**
 * One tool the AI may call.
 *
 * @property inputSchema JSON Schema of the tool's arguments.
 * @property since the contract version that added the tool. Filter with [AiTools.offeredTo].
 */
data class AiToolSpec(
    val name: String,
    val risk: AiToolRisk,
    val labelFa: String,
    val description: String,
    val inputSchema: JsonObject,
    val since: Int = 1,
)
