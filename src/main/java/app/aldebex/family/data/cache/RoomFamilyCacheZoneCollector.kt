package app.aldebex.family.data.cache

import app.aldebex.family.data.ZoneEntity
import app.aldebex.model.SafeZone
import kotlinx.coroutines.flow.FlowCollector

// Decodes each row and forwards the list, dropping rows that decode to null.
internal class RoomFamilyCacheZoneCollector(
    private val collector: FlowCollector<List<SafeZone>>,
    private val cache: RoomFamilyCache,
) : FlowCollector<List<ZoneEntity>> {
    override suspend fun emit(value: List<ZoneEntity>) {
        // An empty list is still forwarded, so collectors see zones cleared; the list may be
        // shorter than the rows.
        collector.emit(value.mapNotNull { cache.decode(SafeZone.serializer(), it.json) })
    }
}
