package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * How reachable a Senior is for talk sessions.
 *
 * The PTT and call channels each carry their own state.
 */
@Serializable
data class TalkAvailability(
    /** The Senior's id. */
    val seniorId: String,
    /** Whether the Senior is online. */
    val online: Boolean,
    /** Inside the Senior's quiet hours. */
    val quietHours: Boolean,
    /** Whether an SOS is active. */
    val sosActive: Boolean = false,
    /** State of the push-to-talk channel. */
    val ptt: TalkModeState,
    /** State of the call channel. */
    val call: TalkModeState,
    /** Server clock at the time of the response. */
    val serverTime: Long,
)
