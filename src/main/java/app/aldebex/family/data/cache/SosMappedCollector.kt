package app.aldebex.family.data.cache

import app.aldebex.family.data.SosEntity
import app.aldebex.model.SosEvent
import kotlinx.coroutines.flow.FlowCollector

/** Decodes each cached SOS entity and forwards the ones that decode successfully. */
class SosMappedCollector<T>(
    internal val collector: FlowCollector<List<SosEvent>>,
    internal val cache: RoomFamilyCache,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // value must be a List of SosEntity, or this cast or the json read throws.
        val entityList = value as List<SosEntity>
        // Entities that decode to null are dropped, so the list may shrink to empty.
        val events = entityList.mapNotNull { entity ->
            cache.decode(SosEvent.serializer(), entity.json)
        }
        collector.emit(events)
    }
}
