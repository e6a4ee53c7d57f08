package app.aldebex.family.data.cache

import app.aldebex.model.SafeZone
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import app.aldebex.family.data.ZoneEntity

/**
 * Maps the cached zone rows of [source] to decoded [SafeZone] values through [cache].
 */
internal class RoomFamilyCacheZoneFlow(
    private val source: Flow<List<ZoneEntity>>,
    private val cache: RoomFamilyCache,
) : Flow<List<SafeZone>> {
    override suspend fun collect(collector: FlowCollector<List<SafeZone>>) {
        // Each collect starts a fresh collection of source, so every collector gets its own
        // upstream and its own decoding.
        source.collect(RoomFamilyCacheZoneCollector(collector, cache))
    }
}
