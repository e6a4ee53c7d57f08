package app.aldebex.family.data.cache

import app.aldebex.family.data.LocationFixEntity
import app.aldebex.model.LocationFix
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the cached trail rows of [source] to decoded [LocationFix] values through [cache].
 */
internal class RoomFamilyCacheTrailFlow(
    private val source: Flow<List<LocationFixEntity>>,
    private val cache: RoomFamilyCache,
) : Flow<List<LocationFix>> {
    /**
     * Each collect starts a fresh collection of source, so every collector gets its own upstream
     * and its own decoding.
     */
    override suspend fun collect(collector: FlowCollector<List<LocationFix>>) {
        source.collect(RoomFamilyCacheTrailCollector(collector, cache))
    }
}
