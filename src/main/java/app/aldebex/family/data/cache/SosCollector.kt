/*
 * Reduces each upstream map snapshot to this senior's SOS events, latest raisedAt first, and emits
 * that list downstream.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.SosEvent
import kotlinx.coroutines.flow.FlowCollector

internal class SosCollector<T>(
    private val downstream: FlowCollector<List<SosEvent>>,
    private val seniorId: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // When no entry matches, an empty list is still emitted rather than skipped.
        val filtered = (value as Map<*, *>)
            .values
            .map { it as SosEvent }
            .filter { it.seniorId == seniorId }
            .sortedByDescending { it.raisedAt }
        downstream.emit(filtered)
    }
}
