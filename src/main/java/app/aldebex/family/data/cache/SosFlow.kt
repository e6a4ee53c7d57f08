/*
 * Adapts an untyped upstream flow into SOS event lists: each collect wraps the caller's collector
 * in a new SosCollector before collecting upstream.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.SosEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** SOS events for [seniorId], newest first. */
internal class SosFlow(
    private val upstream: Flow<Any?>,
    private val seniorId: String,
) : Flow<List<SosEvent>> {
    override suspend fun collect(collector: FlowCollector<List<SosEvent>>) {
        upstream.collect(SosCollector(collector, seniorId))
    }
}
