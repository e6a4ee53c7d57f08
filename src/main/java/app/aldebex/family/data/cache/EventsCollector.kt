/*
 * Picks one senior's inner event map from each upstream map and forwards its events as a list,
 * newest first.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.Event
import kotlinx.coroutines.flow.FlowCollector

class EventsCollector(
    private val collector: FlowCollector<List<Event>>,
    private val seniorId: String,
) : FlowCollector<Map<String, Map<String, Event>>> {
    override suspend fun emit(value: Map<String, Map<String, Event>>) {
        // A missing senior yields an empty list rather than skipping the emission.
        val forSenior = value[seniorId] ?: emptyMap()
        collector.emit(forSenior.values.sortedByDescending { it.at })
    }
}
