package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 何が起きたか。種類ごとに形が違うので sealed。 */
@Serializable
sealed interface EventPayload {
    val category: EventCategory

    /**
     * The SerialName is the serialized type tag; renaming it stops earlier written payloads from
     * decoding.
     */
    @Serializable
    @SerialName("link.changed")
    data class LinkChanged(
        val linkId: String,
        val memberId: String,
        val memberName: String,
        val status: LinkStatus,
        val change: LinkChange,
    ) : EventPayload {
        /**
         * Getter without a backing field, so category is never serialized.
         */
        override val category: EventCategory get() = EventCategory.FAMILY
    }

    @Serializable
    @SerialName("message.sent")
    data class MessageSent(
        val messageId: String,
        val kind: MessageKind,
        val direction: MessageDirection,
        val fromName: String,
    ) : EventPayload {
        override val category: EventCategory get() = EventCategory.MESSAGES
    }

}
