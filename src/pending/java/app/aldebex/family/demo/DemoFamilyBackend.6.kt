package app.aldebex.family.demo

import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.model.Command
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.Event
import app.aldebex.model.EventCategory
import app.aldebex.model.FamilyUser
import app.aldebex.model.FieldError
import app.aldebex.model.GrantSet
import app.aldebex.model.LocationHistory
import app.aldebex.model.LocationMode
import app.aldebex.model.Page
import app.aldebex.model.SafeZone
import app.aldebex.model.SafeZoneUpsert
import app.aldebex.network.ApiResult

/** In-memory [FamilyBackend] + [DemoControls]. */
class DemoFamilyBackend : FamilyBackend, DemoControls {

    /**
     * Reading this before it is assigned throws.
     */
    private lateinit var user: FamilyUser

    // ---- location ----

    override suspend fun locationHistory(
        seniorId: String,
        since: Long?,
        until: Long?,
    ): ApiResult<LocationHistory> = onSenior(seniorId) { s, g ->
        if (g.locationMode != LocationMode.LIVE) return@onSenior fail(403, "location_not_shared")
        // With no bounds given, the window is the last 24 hours (24 * 3,600,000 = 86,400,000 ms).
        // Both ends are inclusive.
        val from = since ?: (now() - 24 * 3600_000L)
        val to = until ?: now()
        ApiResult.Success(LocationHistory(s.trail.filter { it.at in from..to }, from, to))
    }

    // ---- geofence ----

    private fun zonesAllowed(g: GrantSet): Boolean =
        g.locationMode == LocationMode.ASK || g.locationMode == LocationMode.LIVE

    /**
     * Zones can be read in ASK or LIVE mode, but location history needs LIVE.
     */
    override suspend fun zones(seniorId: String): ApiResult<List<SafeZone>> =
        onSenior(seniorId) { s, g ->
            if (!zonesAllowed(g)) return@onSenior fail(403, "location_not_shared")
            // toList returns a snapshot, so later edits to the senior's zones don't change this
            // result.
            ApiResult.Success(s.zones.toList())
        }

    /**
     * Every failing field is collected, so the caller gets all errors at once.
     */
    private fun validZone(zone: SafeZoneUpsert): List<FieldError> = buildList {
        if (zone.name.isBlank()) add(FieldError("name", "required"))
        // Both ends are inclusive, so 50 and 2000 pass and 49 fails.
        if (zone.radiusM !in 50..2000) add(FieldError("radiusM", "50-2000"))
    }

    override suspend fun createZone(seniorId: String, zone: SafeZoneUpsert): ApiResult<SafeZone> =
        onSenior(seniorId) { s, g ->
            if (!zonesAllowed(g)) return@onSenior fail(403, "location_not_shared")
            val errors = validZone(zone)
            if (errors.isNotEmpty()) return@onSenior fail(400, "validation_failed", errors = errors)
            // The cap of 10 is checked only after the field checks pass. Updates never hit it
            // because they leave the zone count unchanged.
            if (s.zones.size >= 10) {
                return@onSenior fail(400, "validation_failed", errors = listOf(FieldError("zones", "max 10")))
            }
            val z = SafeZone(
                id = nextId("zon"),
                seniorId = s.id,
                name = zone.name.trim(),
                lat = zone.lat,
                lon = zone.lon,
                radiusM = zone.radiusM,
                createdBy = user.id,
                createdAt = now(),
                updatedAt = now(),
            )
            s.zones += z
            ApiResult.Success(z)
        }

    override suspend fun updateZone(
        seniorId: String,
        zoneId: String,
        zone: SafeZoneUpsert,
    ): ApiResult<SafeZone> = onSenior(seniorId) { s, g ->
        if (!zonesAllowed(g)) return@onSenior fail(403, "location_not_shared")
        val errors = validZone(zone)
        if (errors.isNotEmpty()) return@onSenior fail(400, "validation_failed", errors = errors)
        // indexOfFirst gives -1 when no zone matches, and takeIf turns that into null so it
        // becomes a 404. Validation runs first, so an invalid body for a missing zone gets a 400,
        // not a 404.
        val i = s.zones.indexOfFirst { it.id == zoneId }.takeIf { it >= 0 }
            ?: return@onSenior fail(404, "not_found")
        val updated = s.zones[i].copy(
            name = zone.name.trim(),
            lat = zone.lat,
            lon = zone.lon,
            radiusM = zone.radiusM,
            updatedAt = now(),
        )
        s.zones[i] = updated
        ApiResult.Success(updated)
    }

    override suspend fun deleteZone(seniorId: String, zoneId: String): ApiResult<Unit> =
        onSenior(seniorId) { s, g ->
            if (!zonesAllowed(g)) return@onSenior fail(403, "location_not_shared")
            // removeAll drops every zone with this id and reports whether any were removed.
            if (s.zones.removeAll { it.id == zoneId }) ApiResult.Success(Unit)
            else fail(404, "not_found")
        }

    // ---- events ----

    override suspend fun events(
        seniorId: String,
        categories: Set<EventCategory>,
        cursor: String?,
        limit: Int?,
    ): ApiResult<Page<Event>> = onSenior(seniorId) { s, g ->
        val all = s.events
            .filter { visible(it.category, g) && (categories.isEmpty() || it.category in categories) }
            .sortedByDescending { it.at }
        ApiResult.Success(page(all, cursor, limit))
    }

    // ---- commands ----

    override suspend fun sendCommand(seniorId: String, request: CreateCommandRequest): ApiResult<Command> =
        onSenior(seniorId) { s, _ ->
            val command = Command(
                id = nextId("cmd"),
                seniorId = s.id,
                type = request.type,
                createdBy = user.id,
                createdAt = now(),
            )
            ApiResult.Success(command)
        }

}
