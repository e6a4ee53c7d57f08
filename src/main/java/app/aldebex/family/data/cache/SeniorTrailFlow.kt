/*
 * Wraps a flow of location-fix lists so that collecting it collects the source through a
 * SeniorTrailCollector bound to one senior id.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.LocationFix
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SeniorTrailFlow(
    private val source: Flow<List<LocationFix>>,
    private val seniorId: String,
) : Flow<List<LocationFix>> {
    /**
     * Each collect call starts a new collection of the source.
     */
    override suspend fun collect(collector: FlowCollector<List<LocationFix>>) {
        source.collect(SeniorTrailCollector(collector, seniorId))
    }
}
