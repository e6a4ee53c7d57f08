package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payload of a produced event. Modelled as a sealed interface so each event type carries
 * exactly the fields it needs, discriminated in JSON by its [SerialName].
 */
@Serializable
sealed interface EventPayload {
    /** Category this event belongs to. */
    val category: EventCategory

    /** A plan's next scheduled occurrence arrived. */
    @Serializable
    @SerialName("plan.fired")
    data class PlanFired(
        val planId: String,
        val planName: String,
        val planKind: String, // PlanKind.name
        val firedAt: Long,
    ) : EventPayload {
        /**
         * A getter with no backing field, so kotlinx.serialization leaves category out of the
         * JSON; it comes from the decoded subtype instead.
         */
        override val category: EventCategory get() = EventCategory.MEDS
    }

    /** A dose was missed. */
    @Serializable
    @SerialName("dose.missed")
    data class DoseMissed(
        val doseId: String,
        val planId: String,
        val planName: String,
        val dueAt: Long,
    ) : EventPayload {
        /**
         * Missed doses share the MEDS category with fired plans and logged doses.
         */
        override val category: EventCategory get() = EventCategory.MEDS
    }

    /** A dose was logged with the given [state]. */
    @Serializable
    @SerialName("dose.logged")
    data class DoseLogged(
        val doseId: String,
        val planId: String,
        val planName: String,
        val dueAt: Long,
        val state: DoseState,
    ) : EventPayload {
        /**
         * Category stays MEDS whatever the logged state is.
         */
        override val category: EventCategory get() = EventCategory.MEDS
    }

    /** A device went offline; [lastSeenAt] is when it was last seen. */
    @Serializable
    @SerialName("device.offline")
    data class DeviceOffline(
        val lastSeenAt: Long,
    ) : EventPayload {
        /**
         * The only subtype in the DEVICE category.
         */
        override val category: EventCategory get() = EventCategory.DEVICE
    }
}
