package app.aldebex.family.data.cache

import app.aldebex.model.DeviceHealth
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the device health of one senior (or null) each time the upstream map changes.
 */
class HealthFlow(
    private val upstream: Flow<Map<String, DeviceHealth?>>,
    private val seniorId: String,
) : Flow<DeviceHealth?> {
    override suspend fun collect(collector: FlowCollector<DeviceHealth?>) {
        // Any upstream map, even one changing only another senior's health, re-emits this senior's
        // value.
        upstream.collect(HealthCollector(collector, seniorId))
    }
}
