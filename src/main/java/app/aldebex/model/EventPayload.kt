/*
 * Defines a closed set of event payload shapes that kotlinx.serialization encodes and decodes
 * polymorphically, choosing the concrete class from the string in each class's @SerialName. Each
 * case also reports an EventCategory through a getter with no backing field. The category is
 * therefore computed from the class on every read and never appears in the serialized form. A
 * property with a default value may be absent from input and then takes that default. A property
 * without one must be present, or decoding fails.
 */
package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface EventPayload {
    /**
     * Every case overrides this with a fixed getter. For example, a DoseMissed decoded from
     * "dose.missed" input reports MEDS even though no category key was read.
     */
    val category: EventCategory

    /**
     * The serial name, not the Kotlin class name, identifies this case in encoded data. Renaming
     * the class keeps the encoded form, but changing the string does not.
     */
    @Serializable
    @SerialName("battery.low")
    data class BatteryLow(val level: Int) : EventPayload {
        override val category: EventCategory
            get() = EventCategory.DEVICE
    }

    /**
     * memberId and found default to null, so a "command.result" entry without them still decodes.
     * memberName has no default and is required.
     */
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

    @Serializable
    @SerialName("command.issued")
    data class CommandIssued(
        val commandId: String,
        val commandType: CommandType,
        val memberName: String,
        val memberId: String? = null,
    ) : EventPayload { override val category: EventCategory get() = EventCategory.FAMILY }

    /**
     * Both version numbers are required Ints, so decoding input that lacks either one fails.
     */
    @Serializable
    @SerialName("config.changed")
    data class ConfigChanged(
        val version: Int,
        val blueprintVersion: Int,
    ) : EventPayload { override val category: EventCategory get() = EventCategory.FAMILY }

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
         * planKind is kept as a plain String, so a name matching no PlanKind constant still
         * decodes here. An enum-typed field would, by default, reject an unrecognized name.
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
         * DoseMissed and DoseLogged carry the same identifiers and dueAt. DoseLogged differs only
         * by its required DoseState.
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
        override val category: EventCategory get() = EventCategory.MEDS
    }

    /** A device went offline; [lastSeenAt] is when it was last seen. */
    @Serializable
    @SerialName("device.offline")
    data class DeviceOffline(
        val lastSeenAt: Long,
    ) : EventPayload {
        override val category: EventCategory get() = EventCategory.DEVICE
    }

    /**
     * status and change are both required enum values. By default, an enum name in the input that
     * the type does not define makes decoding fail.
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

    /** A mood check-in, carrying the logged [Mood]. */
    @Serializable
    @SerialName("mood.logged")
    data class MoodLogged(val mood: Mood) : EventPayload {
        override val category: EventCategory
            get() = EventCategory.MOOD
    }

    /** An edit that arrived as a proposal. */
    @Serializable
    @SerialName("proposal.created")
    data class ProposalCreated(
        val proposalId: String,
        val memberName: String,
        val changeCount: Int,
        val requiresApproval: Boolean,
        /** The proposing member's id, if known. */
        val memberId: String? = null,
    ) : EventPayload {
        /**
         * Like the command events and ProposalDecided, this puts memberId last with a null
         * default, so input carrying only memberName still decodes.
         */
        override val category: EventCategory
            get() = EventCategory.FAMILY
    }

    // Payload of a decided proposal; memberId is optional.
    @Serializable
    @SerialName("proposal.decided")
    data class ProposalDecided(
        val proposalId: String,
        val status: ProposalStatus,
        val memberName: String,
        val memberId: String? = null,
    ) : EventPayload {
        override val category: EventCategory get() = EventCategory.FAMILY
    }

    // Setup checks that currently need attention.
    @Serializable
    @SerialName("setup.health_changed")
    data class SetupHealthChanged(
        val needsAttention: List<SetupCheck>,
    ) : EventPayload {
        /**
         * needsAttention has no default, so the key must be present, but an empty list is accepted
         * and means no check is listed.
         */
        override val category: EventCategory get() = EventCategory.DEVICE
    }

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
         * The SOS events all report the SOS category, and SosAcked and SosResolved refer back to
         * the raised SOS through the same sosId.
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

    /**
     * resolvedByName defaults to null, so a resolution with no named resolver decodes. The
     * getter's type is inferred as EventCategory from the returned constant.
     */
    @Serializable @SerialName("sos.resolved")
    data class SosResolved(
        val sosId: String,
        val outcome: SosOutcome,
        val resolvedByName: String? = null,
    ) : EventPayload { override val category get() = EventCategory.SOS }

    /**
     * scopes is a list of free strings rather than an enum, so any values decode, and an empty
     * list is valid input.
     */
    @Serializable @SerialName("talk.access")
    data class TalkAccessChanged(
        val memberId: String,
        val memberName: String,
        val scopes: List<String>,
        val change: TalkAccessChange,
    ) : EventPayload { override val category get() = EventCategory.FAMILY }

    /**
     * Only sessionId through connected are required. When absent, durationMs falls back to 0, the
     * three flags to false and endedBy to null. A session given only the required keys therefore
     * decodes with zero duration, as not auto-connected, outside SOS and outside quiet hours.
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
         * As a data object, Unknown has one instance and no fields, so it encodes to just its
         * "unknown" discriminator and decodes back to that same object.
         */
        override val category get() = EventCategory.DEVICE
    }

    /**
     * Carries only the zone's identity, with no member fields.
     */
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
         * zone.entered and zone.exited report LOCATION, whereas this member-attributed change
         * reports FAMILY.
         */
        override val category: EventCategory
            get() = EventCategory.FAMILY
    }

    /** A family member added a photo or voice note to the senior's media. */
    @Serializable
    @SerialName("upload.added")
    data class UploadAdded(val media: MediaMeta) : EventPayload {
        /**
         * Both upload events report MESSAGES, the same category as MessageSent.
         */
        override val category: EventCategory get() = EventCategory.MESSAGES
    }

    /** An added upload finished processing with [status]. */
    @Serializable
    @SerialName("upload.ready")
    data class UploadReady(val media: MediaMeta, val status: UploadStatus) : EventPayload {
        /**
         * UploadReady repeats the full MediaMeta rather than pointing back to an earlier
         * UploadAdded by an id.
         */
        override val category: EventCategory get() = EventCategory.MESSAGES
    }
}
