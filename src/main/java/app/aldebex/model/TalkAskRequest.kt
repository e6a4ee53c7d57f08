package app.aldebex.model

import kotlinx.serialization.Serializable

/** Request for access to the given scopes. */
@Serializable
data class TalkAskRequest(
    val scopes: List<Scope>,
)
