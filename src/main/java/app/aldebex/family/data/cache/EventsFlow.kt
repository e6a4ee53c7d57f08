package app.aldebex.family.data.cache

import app.aldebex.model.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the events of one senior, newest first, each time the upstream map changes.
 */
class EventsFlow(
    private val upstream: Flow<Map<String, Map<String, Event>>>,
    private val seniorId: String,
) : Flow<List<Event>> {
    override suspend fun collect(collector: FlowCollector<List<Event>>) {
        // Any upstream emission, even one changing only another senior's events, re-emits this
        // senior's list.
        upstream.collect(EventsCollector(collector, seniorId))
    }
}
