package app.aldebex.model

import kotlinx.serialization.Serializable

/** A chat partner as sent to the agent: its id and display name. */
@Serializable
data class AiContact(
    val id: String,
    val name: String,
)
