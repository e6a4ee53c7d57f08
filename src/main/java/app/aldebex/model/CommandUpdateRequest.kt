/*
 * Serializable payload carrying a command's new state, plus optional result and reason.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class CommandUpdateRequest(
    val state: CommandState,
    val result: CommandResult? = null,
    val reason: String? = null,
)
