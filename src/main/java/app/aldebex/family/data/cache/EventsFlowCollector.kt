/*
 * Decodes every emitted list of event rows into Event objects through the cache and forwards the
 * result downstream.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.EventEntity
import app.aldebex.model.Event
import kotlinx.coroutines.flow.FlowCollector

class EventsFlowCollector(
    private val downstream: FlowCollector<List<Event>>,
    private val cache: RoomFamilyCache,
) : FlowCollector<List<EventEntity>> {
    override suspend fun emit(value: List<EventEntity>) {
        // Rows that decode to null are left out rather than emitted.
        downstream.emit(value.mapNotNull { cache.decode(Event.serializer(), it.json) })
    }
}
