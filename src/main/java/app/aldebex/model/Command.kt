/*
 * Holds a serializable record of a command issued for a senior, with its type, state, issuer,
 * timestamps and optional outcome.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Because note, result and reason default to null, decoded input may omit them.
 */
@Serializable
data class Command(
    val id: String,
    val seniorId: String,
    val type: CommandType,
    val state: CommandState,
    val issuedBy: String,
    val issuedByName: String,
    val createdAt: Long,
    val updatedAt: Long,
    val expiresAt: Long,
    val note: String? = null,
    val result: CommandResult? = null,
    val reason: String? = null
)
