/*
 * Presents a flow of stored event rows as a flow of Event lists by wrapping each downstream
 * collector in EventsFlowCollector.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.EventEntity
import app.aldebex.model.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EventsFlow(
    private val source: Flow<List<EventEntity>>,
    private val cache: RoomFamilyCache,
) : Flow<List<Event>> {
    /**
     * Decoding runs inside source.collect, once for each list the source emits.
     */
    override suspend fun collect(collector: FlowCollector<List<Event>>) =
        source.collect(EventsFlowCollector(collector, cache))
}
