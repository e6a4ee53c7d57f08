package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subtypes are told apart by their SerialName when encoded, so renaming one stops older payloads
 * from decoding.
 */
@Serializable
sealed interface EventPayload {
    val category: EventCategory

    // Payload of a decided proposal; memberId is optional.
    @Serializable
    @SerialName("proposal.decided")
    data class ProposalDecided(
        val proposalId: String,
        val status: ProposalStatus,
        val memberName: String,
        val memberId: String? = null,
    ) : EventPayload {
        /**
         * This getter has no backing field, so category is never serialized and always follows
         * from the type.
         */
        override val category: EventCategory get() = EventCategory.FAMILY
    }

    // Setup checks that currently need attention.
    @Serializable
    @SerialName("setup.health_changed")
    data class SetupHealthChanged(
        val needsAttention: List<SetupCheck>,
    ) : EventPayload {
        override val category: EventCategory get() = EventCategory.DEVICE
    }

}
