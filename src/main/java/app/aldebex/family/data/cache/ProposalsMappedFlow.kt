/*
 * Turns a flow of proposal entity lists into a cold flow of decoded proposals, giving one output
 * list for each upstream list, in order.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.ProposalEntity
import app.aldebex.model.Proposal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProposalsMappedFlow(
    internal val source: Flow<List<ProposalEntity>>,
    internal val cache: RoomFamilyCache,
) : Flow<List<app.aldebex.model.Proposal>> {
    override suspend fun collect(collector: FlowCollector<List<Proposal>>) {
        source.collect { entityList ->
            val proposals = entityList.mapNotNull { entity ->
                cache.decode(Proposal.serializer(), entity.json)
            }
            // Emitting within the source collect block keeps downstream in the collecting
            // coroutine, as Flow requires.
            collector.emit(proposals)
        }
    }
}
