package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 事件 payload.每种事件有自己的强类型数据.
 */
@Serializable
sealed interface EventPayload {
    /**
     * Each subtype declares category as a getter, so it is never serialized.
     */
    val category: EventCategory

    /**
     * The SerialName string is the type tag stored in JSON, so changing it stops older payloads
     * from decoding.
     */
    @Serializable
    @SerialName("command.issued")
    data class CommandIssued(
        val commandId: String,
        val commandType: CommandType,
        val memberName: String,
        val memberId: String? = null,
    ) : EventPayload { override val category: EventCategory get() = EventCategory.FAMILY }

    @Serializable
    @SerialName("config.changed")
    data class ConfigChanged(
        val version: Int,
        val blueprintVersion: Int,
    ) : EventPayload { override val category: EventCategory get() = EventCategory.FAMILY }

}
