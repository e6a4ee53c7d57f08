package app.aldebex.model

import kotlinx.serialization.Serializable

/** Whether talk is granted, asked for and available, and why it cannot begin, if known. */
@Serializable
data class TalkModeState(
    val granted: Boolean,
    val asked: Boolean = false,
    val available: Boolean,
    val autoConnect: Boolean,
    val reason: TalkReason? = null,
)
