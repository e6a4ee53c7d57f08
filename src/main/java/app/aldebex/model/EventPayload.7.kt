package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Domain event payload. Each variant is tagged by a stable serial name discriminator string.
 */
@Serializable
interface EventPayload {
    /**
     * Each variant derives its category from a getter with no backing field, so
     * kotlinx.serialization leaves it out of the encoded form.
     */
    val category: EventCategory

    /** A member raised an SOS. */
    @SerialName("sos.raised")
    @Serializable
    data class SosRaised(
        val sosId: String,
        /** What triggered the SOS. */
        val trigger: SosTrigger,
        /** Whether the member shared a location with the SOS. */
        val hasLocation: Boolean,
    ) : EventPayload {
        /**
         * Raised and acked SOS events share the SOS category.
         */
        override val category: EventCategory
            get() = EventCategory.SOS
    }

    /** Someone acknowledged an SOS they received. */
    @SerialName("sos.acked")
    @Serializable
    data class SosAcked(
        val sosId: String,
        val memberId: String,
        val memberName: String,
        /** Optional note from the acknowledger. */
        val message: String? = null,
    ) : EventPayload {
        override val category: EventCategory
            get() = EventCategory.SOS
    }

}
