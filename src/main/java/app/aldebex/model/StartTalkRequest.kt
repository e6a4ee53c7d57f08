/*
 * Defines a kotlinx-serializable data class holding one TalkMode value, mode.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class StartTalkRequest(
    val mode: TalkMode,
)
