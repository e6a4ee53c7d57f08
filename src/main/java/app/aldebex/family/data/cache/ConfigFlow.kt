package app.aldebex.family.data.cache

import app.aldebex.model.SeniorConfigView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the config of one senior (or null) each time the upstream map changes.
 */
class ConfigFlow(
    private val upstream: Flow<Map<String, SeniorConfigView?>>,
    private val seniorId: String,
) : Flow<SeniorConfigView?> {
    override suspend fun collect(collector: FlowCollector<SeniorConfigView?>) {
        // Emits once per upstream map, so an unchanged config is emitted again with no
        // deduplication.
        upstream.collect(ConfigCollector(collector, seniorId))
    }
}
