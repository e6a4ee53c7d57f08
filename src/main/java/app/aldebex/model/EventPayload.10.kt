package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface EventPayload {

    val category: EventCategory

    @Serializable
    @SerialName("zone.entered")
    data class ZoneEntered(val zoneId: String, val zoneName: String) : EventPayload {
        override val category: EventCategory
            get() = EventCategory.LOCATION
    }

    @Serializable
    @SerialName("zone.exited")
    data class ZoneExited(val zoneId: String, val zoneName: String) : EventPayload {
        override val category: EventCategory
            get() = EventCategory.LOCATION
    }

    /**
     * A member changed a zone.
     */
    @Serializable
    @SerialName("zone.changed")
    data class ZoneChanged(
        val zoneId: String,
        val zoneName: String,
        val change: ZoneChange,
        val memberId: String,
        val memberName: String,
    ) : EventPayload {
        /**
         * Filed under family, not location like zone entry and exit.
         */
        override val category: EventCategory
            get() = EventCategory.FAMILY
    }
}
