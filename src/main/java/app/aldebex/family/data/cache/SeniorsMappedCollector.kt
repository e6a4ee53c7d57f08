/*
 * Bridges an untyped upstream to a typed senior summary collector by treating each emitted value
 * as a list of senior entities.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.SeniorEntity
import app.aldebex.model.SeniorSummary
import kotlinx.coroutines.flow.FlowCollector

/** Decodes each cached senior entity and forwards the ones that decode successfully. */
class SeniorsMappedCollector<T>(
    internal val collector: FlowCollector<List<SeniorSummary>>,
    internal val cache: RoomFamilyCache,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val entityList = value as List<SeniorEntity>
        // Failed decodes returning null are dropped, so two entities with one failure emit one
        // summary; an empty input still emits.
        val seniors = entityList.mapNotNull { entity ->
            cache.decode(SeniorSummary.serializer(), entity.json)
        }
        collector.emit(seniors)
    }
}
