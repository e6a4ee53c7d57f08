package app.aldebex.model

import kotlinx.serialization.Serializable

/** Body of a request to end a talk session. */
@Serializable
data class TalkEndRequest(
    /** Whether the session is ended by declining it. */
    val decline: Boolean = false,
)
