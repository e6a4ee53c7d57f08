package app.aldebex.family.data.cache

import app.aldebex.family.data.LocationFixEntity
import app.aldebex.model.LocationFix
import kotlinx.coroutines.flow.FlowCollector

// Decodes each row and forwards the list, dropping rows that decode to null.
internal class RoomFamilyCacheTrailCollector(
    private val collector: FlowCollector<List<LocationFix>>,
    private val cache: RoomFamilyCache,
) : FlowCollector<List<LocationFixEntity>> {
    override suspend fun emit(value: List<LocationFixEntity>) {
        // An empty list is still forwarded, so collectors see the trail empty out; the list may be
        // shorter than the rows.
        collector.emit(value.mapNotNull { cache.decode(LocationFix.serializer(), it.json) })
    }
}
