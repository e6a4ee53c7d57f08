/*
 * Forwards one senior's device health from each upstream map; an absent key or a null value both
 * emit null.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.DeviceHealth
import kotlinx.coroutines.flow.FlowCollector

class HealthCollector(
    private val collector: FlowCollector<DeviceHealth?>,
    private val seniorId: String,
) : FlowCollector<Map<String, DeviceHealth?>> {
    override suspend fun emit(value: Map<String, DeviceHealth?>) {
        collector.emit(value[seniorId])
    }
}
