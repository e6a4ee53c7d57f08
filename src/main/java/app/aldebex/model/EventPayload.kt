package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
interface EventPayload {
    val category: EventCategory

    /**
     * The SerialName is the type discriminator written with each payload, so changing it stops
     * earlier encoded payloads from decoding.
     */
    @Serializable
    @SerialName("battery.low")
    data class BatteryLow(val level: Int) : EventPayload {
        /**
         * A getter with no backing field, so category is fixed per type and never serialized.
         */
        override val category: EventCategory
            get() = EventCategory.DEVICE
    }

    @Serializable
    @SerialName("command.result")
    data class CommandFinished(
        val commandId: String,
        val commandType: CommandType,
        val state: CommandState,
        val memberName: String,
        val memberId: String? = null,
        val found: Boolean? = null
    ) : EventPayload {
        override val category: EventCategory
            get() = EventCategory.FAMILY
    }
}
