/*
 * A serializable chat message that pairs one role with an ordered list of content blocks.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class AiMessage(val role: AiRole, val content: List<AiBlock>)
