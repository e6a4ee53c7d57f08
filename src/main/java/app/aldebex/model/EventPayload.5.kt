package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subtype's SerialName is written as the type discriminator, so renaming one stops
 * already-encoded payloads from decoding.
 */
@Serializable
sealed interface EventPayload {

    /** A mood check-in, carrying the logged [Mood]. */
    @Serializable
    @SerialName("mood.logged")
    data class MoodLogged(val mood: Mood) : EventPayload {
        /**
         * A getter with no backing field, so the category is never serialized.
         */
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
        override val category: EventCategory
            get() = EventCategory.FAMILY
    }


}
