/*
 * Turns a flow of senior entity lists into a cold flow of decoded summaries, giving one output
 * list per upstream list, in order.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.SeniorEntity
import app.aldebex.model.SeniorSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeniorsMappedFlow(
    internal val source: Flow<List<SeniorEntity>>,
    internal val cache: RoomFamilyCache,
) : Flow<List<app.aldebex.model.SeniorSummary>> {
    override suspend fun collect(collector: FlowCollector<List<SeniorSummary>>) {
        source.collect { entityList ->
            val seniors = entityList.mapNotNull { entity ->
                cache.decode(SeniorSummary.serializer(), entity.json)
            }
            // Emitting inside the source collect block keeps downstream in the collecting
            // coroutine, which Flow requires.
            collector.emit(seniors)
        }
    }
}
