/*
 * Decodes each emitted health row into a DeviceHealth through the cache and forwards the result
 * downstream.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.HealthEntity
import app.aldebex.model.DeviceHealth
import kotlinx.coroutines.flow.FlowCollector

class HealthFlowCollector(
    private val downstream: FlowCollector<DeviceHealth?>,
    private val cache: RoomFamilyCache,
) : FlowCollector<HealthEntity?> {
    override suspend fun emit(value: HealthEntity?) {
        // A null row is forwarded as null without calling decode, and a row that decodes to null
        // is too.
        downstream.emit(value?.let { cache.decode(DeviceHealth.serializer(), it.json) })
    }
}
