/*
 * Reads device health from the local cache as a flow and fills that cache from the backend, so
 * observers of health see a refresh only through the cache.
 */
package app.aldebex.family.data.repo

import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.cache.FamilyCache
import app.aldebex.model.DeviceHealth
import app.aldebex.network.ApiResult
import kotlinx.coroutines.flow.Flow

/** Device health fetched from the backend and cached locally. */
class HealthRepository(
    private val backend: FamilyBackend,
    private val cache: FamilyCache,
) {
    fun health(seniorId: String): Flow<DeviceHealth?> = cache.health(seniorId)

    suspend fun refresh(seniorId: String): ApiResult<DeviceHealth> {
        val result = backend.health(seniorId)
        // A failed fetch leaves the cached value as it was, so the flow keeps showing the last
        // known health.
        if (result is ApiResult.Success) cache.putHealth(result.value)
        return result
    }
}
