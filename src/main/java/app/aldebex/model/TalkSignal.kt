package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON control messages on the talk voice channel, beside the binary audio frames. Each subtype
 * is written with its SerialName as the class discriminator.
 */
@Serializable
sealed interface TalkSignal {
    @Serializable
    @SerialName("ping")
    data class Ping(val at: Long) : TalkSignal

    /** The answer to a [Ping], echoing its [at] so the sender can measure the round trip. */
    @Serializable
    @SerialName("pong")
    data class Pong(val at: Long) : TalkSignal

    /** The session as the server now sees it. */
    @Serializable
    @SerialName("state")
    data class State(val session: TalkSession) : TalkSignal

    @Serializable
    @SerialName("end")
    data object End : TalkSignal

    /** Push-to-talk: this side starts speaking. */
    @Serializable
    @SerialName("floor.take")
    data object FloorTake : TalkSignal

    @Serializable
    @SerialName("floor.release")
    data object FloorRelease : TalkSignal

    @Serializable
    @SerialName("unknown")
    data object Unknown : TalkSignal
}
