package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Lifecycle states of a proposal. PENDING is the only non-final state.
 */
@Serializable
enum class ProposalStatus {
    PENDING, APPLIED, REJECTED, FAILED, EXPIRED, CANCELLED;

    /**
     * Defined by exclusion, so any newly added constant counts as final.
     */
    val isFinal: Boolean get() = this != PENDING
}
