/*
 * Bridges an untyped upstream to a typed proposal collector by treating each emitted value as a
 * list of proposal entities.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.ProposalEntity
import app.aldebex.model.Proposal
import kotlinx.coroutines.flow.FlowCollector

/** Decodes each cached proposal entity and forwards the ones that decode successfully. */
class ProposalsMappedCollector<T>(
    internal val collector: FlowCollector<List<Proposal>>,
    internal val cache: RoomFamilyCache,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val entityList = value as List<ProposalEntity>
        // Null decodes are skipped: four entities with two failures emit two proposals, and an
        // empty input still emits an empty list.
        val proposals = entityList.mapNotNull { entity ->
            cache.decode(Proposal.serializer(), entity.json)
        }
        collector.emit(proposals)
    }
}
