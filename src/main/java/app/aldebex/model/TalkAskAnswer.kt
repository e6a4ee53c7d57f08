package app.aldebex.model

import kotlinx.serialization.Serializable

/** Scopes granted in answer to a [TalkAskRequest]. */
@Serializable
data class TalkAskAnswer(
    val grant: List<Scope> = emptyList(),
)
