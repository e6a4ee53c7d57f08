package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface EventPayload {
    /**
     * Subtypes derive category through a getter, so it is never serialized.
     */
    val category: EventCategory

    /**
     * Serial names are the encoded type discriminator; renaming one breaks decoding of
     * already-encoded payloads.
     */
    @Serializable @SerialName("sos.resolved")
    data class SosResolved(
        val sosId: String,
        val outcome: SosOutcome,
        val resolvedByName: String? = null,
    ) : EventPayload { override val category get() = EventCategory.SOS }

    @Serializable @SerialName("talk.access")
    data class TalkAccessChanged(
        val memberId: String,
        val memberName: String,
        val scopes: List<String>,
        val change: TalkAccessChange,
    ) : EventPayload { override val category get() = EventCategory.FAMILY }
}
