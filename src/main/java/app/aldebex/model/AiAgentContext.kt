/*
 * Serializable context embedded in each AiAgentTurnRequest; every field except now has a default
 * value, so callers must always supply now.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class AiAgentContext(
    val screen: String? = null,
    val contacts: List<AiContact> = emptyList(),
    val now: Long,
    val timeZone: String? = null,
    val toolsVersion: Int = 1,
)
