/*
 * Turns a flow of SOS entity lists into a cold flow of decoded events, giving one output list per
 * upstream list, in order.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.SosEntity
import app.aldebex.model.SosEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SosMappedFlow(
    internal val source: Flow<List<SosEntity>>,
    internal val cache: RoomFamilyCache,
) : Flow<List<app.aldebex.model.SosEvent>> {
    override suspend fun collect(collector: FlowCollector<List<SosEvent>>) {
        source.collect { entityList ->
            val events = entityList.mapNotNull { entity ->
                cache.decode(SosEvent.serializer(), entity.json)
            }
            collector.emit(events)
        }
    }
}
