package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface EventPayload {

    /** Category this payload is grouped under. */
    val category: EventCategory

    /**
     * The serial name is the type tag written into encoded data, so renaming it stops stored
     * payloads from decoding; properties with defaults may be absent from the input.
     */
    @Serializable @SerialName("talk.session")
    data class TalkSessionLogged(
        val sessionId: String,
        val mode: TalkMode,
        val memberId: String,
        val memberName: String,
        val outcome: TalkEndReason,
        val startedAt: Long,
        val connected: Boolean,
        val durationMs: Long = 0,
        val autoConnected: Boolean = false,
        val duringSos: Boolean = false,
        val quietHours: Boolean = false,
        val endedBy: TalkParty? = null,
    ) : EventPayload {
        override val category get() = EventCategory.FAMILY
    }

    /** Placeholder payload for a payload type this build does not recognize. */
    @Serializable @SerialName("unknown")
    data object Unknown : EventPayload {
        /**
         * Unknown payloads are grouped under DEVICE.
         */
        override val category get() = EventCategory.DEVICE
    }
}
