/*
 * An immutable, serializable snapshot of sync state; every field defaults to empty or null, so
 * decoding tolerates absent fields.
 */
package app.aldebex.family.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class SyncMarkers(
    val lastEventAt: Map<String, Long> = emptyMap(),
    val notifiedSos: Set<String> = emptySet(),
    val lastSyncAt: Long? = null,
    val pendingSosAcks: List<PendingSosAck> = emptyList(),
    val proposalLabels: Map<String, ProposalLabel> = emptyMap(),
)
