package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * A talk session between a family member and a senior.
 */
@Serializable
data class TalkSession(
    val id: String,
    val seniorId: String,
    /** The family member this talk is between. */
    val memberId: String,
    /** The member's name for display. */
    val memberName: String,
    /** Relationship label of the member, if known. */
    val relationLabel: String? = null,
    val mode: TalkMode,
    val state: TalkState,
    val autoConnect: Boolean = true,
    val quietHours: Boolean = false,
    val duringSos: Boolean = false,
    /** Which party currently has the floor. */
    val floor: TalkParty? = null,
    val memberConnected: Boolean = false,
    val seniorConnected: Boolean = false,
    val createdAt: Long,
    /** When the talk went live, if it ever did. */
    val liveAt: Long? = null,
    val endedAt: Long? = null,
    val endReason: TalkEndReason? = null,
    val endedBy: TalkParty? = null
) {
    /**
     * Derived from state alone, so a session counts as over exactly when its state is ENDED. It
     * stays true even when endedAt, endReason and endedBy are null.
     */
    val isOver: Boolean get() = state == TalkState.ENDED
}
