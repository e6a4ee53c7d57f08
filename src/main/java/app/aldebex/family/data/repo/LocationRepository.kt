package app.aldebex.family.data.repo

import app.aldebex.family.core.Clock
import app.aldebex.family.core.Geo
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.cache.FamilyCache
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationHistory
import app.aldebex.model.LocationReason
import app.aldebex.model.LocationSummary
import app.aldebex.model.SafeZone
import app.aldebex.model.SafeZoneUpsert
import app.aldebex.network.ApiResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Shared location trail + zone feed. */
class LocationRepository(
    private val backend: FamilyBackend,
    private val cache: FamilyCache,
    private val seniors: SeniorsRepository,
    private val clock: Clock,
) {
    fun trail(seniorId: String): Flow<List<LocationFix>> = cache.trail(seniorId)
    fun zones(seniorId: String): Flow<List<SafeZone>> = cache.zones(seniorId)

    /** Pull the current location summary and hand it to the seniors repository. */
    suspend fun refreshLocation(seniorId: String): ApiResult<LocationSummary> {
        val result = backend.location(seniorId)
        if (result is ApiResult.Success) seniors.applyLocation(seniorId, result.value)
        return result
    }

    /** Trail of the last 24 hours. `location_not_shared` clears the cached trail. */
    suspend fun refreshTrail(seniorId: String): ApiResult<LocationHistory> {
        // The window is 24 × 60 × 60 × 1000 = 86,400,000 ms, so a clock reading of 90,000,000 asks
        // for fixes since 3,600,000.
        val since = clock.now() - 24 * 60 * 60 * 1000L
        val result = backend.locationHistory(seniorId, since)
        // Any other failure leaves the cached trail untouched, so stale fixes stay visible.
        when {
            result is ApiResult.Success -> cache.replaceTrail(seniorId, result.value.fixes)
            // Senior not sharing: store an empty trail locally.
            result is ApiResult.Failure && result.code == "location_not_shared" ->
                cache.replaceTrail(seniorId, emptyList())
        }
        return result
    }

    suspend fun refreshZones(seniorId: String): ApiResult<List<SafeZone>> {
        val result = backend.zones(seniorId)
        if (result is ApiResult.Success) cache.replaceZones(seniorId, result.value)
        return result
    }

    /** Create (zoneId == null) or update a zone; cache the echo. */
    suspend fun saveZone(
        seniorId: String,
        zoneId: String?,
        zone: SafeZoneUpsert,
    ): ApiResult<SafeZone> {
        // Trim the name and clamp the radius to 50..2000 m before sending.
        val clean = zone.copy(
            name = zone.name.trim(),
            radiusM = zone.radiusM.coerceIn(50, 2000),
        )
        val result = if (zoneId == null) {
            backend.createZone(seniorId, clean)
        } else {
            backend.updateZone(seniorId, zoneId, clean)
        }
        // The cache stores the backend's returned zone, not the trimmed and clamped request.
        if (result is ApiResult.Success) cache.upsertZone(result.value)
        return result
    }

    suspend fun deleteZone(seniorId: String, zoneId: String): ApiResult<Unit> {
        val result = backend.deleteZone(seniorId, zoneId)
        // The cached zone is removed only after the backend confirms; on failure it stays.
        if (result is ApiResult.Success) cache.deleteZone(zoneId)
        return result
    }

    /**
     * Apply a location fix: LIVE fixes are appended to the trail; every fix is
     * matched against the cached zones and handed to the seniors repository
     * together with the name of the zone it falls in, if any.
     */
    suspend fun applyFix(seniorId: String, fix: LocationFix, reason: LocationReason) {
        // Fixes with other reasons still go through zone matching below, but never enter the
        // trail.
        if (reason == LocationReason.LIVE) cache.appendFix(seniorId, fix)
        // This reads one snapshot of the cached zones, so a fix is matched only against zones last
        // stored by refreshZones, saveZone or deleteZone, never against the backend.
        val zone = Geo.zoneOf(fix, cache.zones(seniorId).first())
        seniors.applyFix(seniorId, fix, zone?.name)
    }
}
