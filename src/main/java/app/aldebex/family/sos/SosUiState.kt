/*
 * Holds what the SOS screen shows for one event, with display values derived from it on every
 * read.
 */
package app.aldebex.family.sos

import app.aldebex.family.core.UiText
import app.aldebex.model.FamilyUser
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SosAck
import app.aldebex.model.SosEvent
import app.aldebex.model.SosStatus

data class SosUiState(
    val sos: SosEvent? = null,
    val senior: SeniorSummary? = null,
    val me: FamilyUser? = null,
    val acking: Boolean = false,
    val resolving: Boolean = false,
    val error: UiText? = null,
    val now: Long = 0L,
    val phone: String? = null,
    val ackQueued: Boolean = false,  // our acknowledgement is queued for delivery
) {
    /**
     * Uses addressAs unless it is null or blank, then displayName, and finally an empty string.
     */
    val name: String get() = senior?.addressAs?.takeIf { it.isNotBlank() } ?: senior?.displayName ?: ""
    val ackedByMe: Boolean get() = sos?.acks?.any { it.memberId == me?.id } == true
    /**
     * Acknowledgements from everyone except the current user; empty when there is no event.
     */
    val otherAcks: List<SosAck> get() = sos?.acks.orEmpty().filterNot { it.memberId == me?.id }
    val resolved: Boolean get() = sos?.status == SosStatus.RESOLVED
}
