package app.aldebex.family.talk

import kotlinx.serialization.Serializable

/**
 * The route into Talk Mode for one senior. [name] travels with the id so the screen can name
 * the senior. [call] selects the call rather than press-to-talk.
 */
@Serializable
data class TalkRoute(
    val seniorId: String,
    val name: String,
    val call: Boolean,
)
