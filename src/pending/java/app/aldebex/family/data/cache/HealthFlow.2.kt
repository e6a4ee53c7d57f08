/*
 * Presents a flow of stored health rows as a flow of DeviceHealth values by wrapping each
 * downstream collector in HealthFlowCollector.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.HealthEntity
import app.aldebex.model.DeviceHealth
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HealthFlow(
    private val source: Flow<HealthEntity?>,
    private val cache: RoomFamilyCache,
) : Flow<DeviceHealth?> {
    /**
     * Decoding runs inside source.collect, once for each row the source emits.
     */
    override suspend fun collect(collector: FlowCollector<DeviceHealth?>) =
        source.collect(HealthFlowCollector(collector, cache))
}
