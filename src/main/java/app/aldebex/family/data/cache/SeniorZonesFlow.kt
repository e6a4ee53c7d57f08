/*
 * Wraps a flow of zone maps so that each collect runs the source through a SeniorZonesCollector
 * and delivers one senior's zones as name-sorted lists.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.SafeZone
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SeniorZonesFlow(
    private val source: Flow<Map<String, SafeZone>>,
    private val seniorId: String,
) : Flow<List<SafeZone>> {
    override suspend fun collect(collector: FlowCollector<List<SafeZone>>) {
        source.collect(SeniorZonesCollector(collector, seniorId))
    }
}
