/*
 * Serializable request body naming a command type, with an optional note that defaults to null
 * when omitted.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateCommandRequest(
    val type: CommandType,
    val note: String? = null,
)
