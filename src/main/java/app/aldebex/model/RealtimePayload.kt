/*
 * Defines the messages the realtime channel can carry as a sealed hierarchy serialized with
 * kotlinx.serialization. Each subtype wraps one model value, and its SerialName string is written
 * as the polymorphic type discriminator, so decoding picks the subtype by that string. Renaming
 * any of these strings breaks compatibility with peers that still send the old name.
 */
package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 实时通道推送的消息载荷，按 [SerialName] 区分具体类型。
 */
@Serializable
sealed interface RealtimePayload {
    @Serializable @SerialName("hello")
    data class Hello(val principal: PrincipalKind, val subjectId: String, val serverTime: Long) : RealtimePayload

    @Serializable @SerialName("pong")
    data class Pong(val at: Long) : RealtimePayload

    /**
     * Created and updated commands carry the same Command shape and differ only by discriminator,
     * so handlers must branch on the subtype rather than on the body.
     */
    @Serializable @SerialName("command.created")
    data class CommandCreated(val command: Command) : RealtimePayload

    @Serializable @SerialName("command.updated")
    data class CommandUpdated(val command: Command) : RealtimePayload

    @Serializable @SerialName("event")
    data class EventAppended(val event: Event) : RealtimePayload

    @Serializable @SerialName("status")
    data class StatusUpdated(val status: StatusSummary) : RealtimePayload

    @Serializable @SerialName("location")
    data class LocationUpdated(val fix: LocationFix, val reason: LocationReason) : RealtimePayload

    @Serializable @SerialName("sos.alert")
    data class SosAlert(val sos: SosEvent) : RealtimePayload

    @Serializable @SerialName("sos.updated")
    data class SosUpdated(val sos: SosEvent) : RealtimePayload

    @Serializable @SerialName("talk.offer")
    data class TalkOffered(val ticket: TalkTicket) : RealtimePayload

    @Serializable @SerialName("talk.updated")
    data class TalkUpdated(val session: TalkSession) : RealtimePayload

    @Serializable @SerialName("message")
    data class MessageReceived(val message: FamilyMessage) : RealtimePayload

    /**
     * Carries only a version number, not the configuration itself.
     */
    @Serializable @SerialName("config.updated")
    data class ConfigUpdated(val version: Int) : RealtimePayload

    @Serializable @SerialName("zones.updated")
    data class ZonesUpdated(val zones: List<SafeZone>) : RealtimePayload

    @Serializable @SerialName("proposal.created")
    data class ProposalCreated(val proposal: Proposal) : RealtimePayload

    @Serializable @SerialName("proposal.updated")
    data class ProposalUpdated(val proposal: Proposal) : RealtimePayload

    @Serializable @SerialName("link.requested")
    data class LinkRequested(val link: Link) : RealtimePayload

    @Serializable @SerialName("link.updated")
    data class LinkUpdated(val link: Link) : RealtimePayload

    /**
     * Has no properties, so it encodes as the discriminator alone.
     */
    @Serializable @SerialName("unknown")
    data object Unknown : RealtimePayload
}
