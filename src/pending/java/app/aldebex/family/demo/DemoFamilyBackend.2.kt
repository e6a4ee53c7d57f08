package app.aldebex.family.demo

import app.aldebex.family.core.Geo
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.backend.LiveState
import app.aldebex.model.GrantSet
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationMode
import app.aldebex.model.LocationSummary
import app.aldebex.model.MedsToday
import app.aldebex.model.RealtimePayload
import app.aldebex.model.Scope
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SosStatus
import app.aldebex.model.StatusSummary
import app.aldebex.network.ApiResult

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DemoFamilyBackend : FamilyBackend, DemoControls {

    // ---- state ---------------------------------------------------------------

    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val mutex = Mutex()
    private val _loggedIn = MutableStateFlow(false)
    private var seniors: MutableList<DemoSenior> = DemoWorldBuilder.world(now())
    // replay = 1 so a collector that subscribes after the CONNECTED emission still observes it.
    private val _connected = MutableSharedFlow<Unit>(replay = 1)
    private val _live = MutableStateFlow(LiveState.STOPPED)

    private var tickJob: Job? = null

    // ---- helpers -------------------------------------------------------------

    private suspend fun <T> onSenior(
        seniorId: String,
        block: suspend (DemoSenior, GrantSet) -> ApiResult<T>,
    ): ApiResult<T> {
        // The delay runs before the login check, so failed calls are delayed like successful ones.
        latency()
        if (!_loggedIn.value) return fail(401, "unauthorized")
        return mutex.withLock {
            // Returning from inside withLock still releases the mutex. Unknown ids give 404 and
            // inactive links give 403, both before the block runs.
            val s = seniors.find { it.id == seniorId } ?: return fail(404, "not_found")
            if (s.link.status != LinkStatus.ACTIVE) return fail(403, "link_not_active")
            block(s, GrantSet(s.link.grants))
        }
    }

    private fun zoneName(s: DemoSenior, fix: LocationFix?): String? =
        Geo.zoneOf(fix, s.zones)?.name

    private fun statusOf(s: DemoSenior): StatusSummary {
        val grants = GrantSet(s.link.grants)
        val mode = grants.locationMode()
        // The first alert that is not RESOLVED counts as the open SOS; later open ones are
        // ignored.
        val openSos = s.sos.firstOrNull { it.status != SosStatus.RESOLVED }

        val location: LocationSummary? = when (mode) {
            LocationMode.OFF -> null
            // Only LIVE lets the viewer request a fresh fix.
            LocationMode.LIVE -> LocationSummary(
                mode = mode,
                currentFix = s.lastFix,
                zoneName = zoneName(s, s.lastFix),
                canRequest = true,
            )
            LocationMode.ASK -> LocationSummary(
                mode = mode,
                currentFix = s.lastFix,
                zoneName = zoneName(s, s.lastFix),
                canRequest = false,
            )
            // SOS_ONLY shows only the open SOS position; with no open SOS both fix and zone are
            // null.
            LocationMode.SOS_ONLY -> LocationSummary(
                mode = mode,
                currentFix = openSos?.location,
                zoneName = zoneName(s, openSos?.location),
                canRequest = false,
            )
        }

        // Enforce per-scope privacy on the wire.
        val sees = { scope: Scope -> grants.isOn(scope) }

        // The date is taken in the senior's zone, so near midnight it can differ from the viewer's
        // date.
        val today = Instant.ofEpochMilli(now()).atZone(DemoWorldBuilder.SENIOR_ZONE).toLocalDate().toString()
        return StatusSummary(
            seniorId = s.id,
            observedAt = now(),
            online = s.online,
            lastSeenAt = s.lastSeenAt,
            battery = if (sees(Scope.STATUS_VIEW)) s.battery else null,
            charging = if (sees(Scope.STATUS_VIEW)) s.charging else null,
            appVersion = if (sees(Scope.STATUS_VIEW)) "0.1.0" else null,
            setupHealth = if (sees(Scope.STATUS_VIEW)) s.setupHealth else null,
            medsToday = if (sees(Scope.MEDS_VIEW) && s.meds.total > 0) MedsToday(
                localDate = today,
                total = s.meds.total,
                taken = s.meds.taken,
                later = s.meds.later,
                missed = s.meds.unsure,
                noAck = s.meds.unlogged,
                upcoming = s.meds.upcoming,
                nextDueAt = s.meds.nextDueAt,
            ) else null,
            mood = if (sees(Scope.MOOD_VIEW)) s.mood else null,
            location = location,
            openSos = if (sees(Scope.ALERTS_SOS)) {
                // With location OFF, the open SOS is copied without its location so the position
                // cannot reach the client through the alert.
                openSos?.let { if (mode == LocationMode.OFF) it.copy(location = null) else it }
            } else null,
            timeZone = DemoWorldBuilder.SENIOR_ZONE.id,
        )
    }

    private fun summaryOf(s: DemoSenior) = SeniorSummary(
        id = s.id,
        displayName = s.displayName,
        addressAs = s.addressAs,
        accent = s.accent,
        waveSeed = s.waveSeed,
        link = s.link,
        status = if (s.link.status == LinkStatus.ACTIVE) statusOf(s) else null,
    )

    /**
     * Inactive links emit nothing, matching summaryOf, which sends no status for them.
     */
    internal fun pushStatus(s: DemoSenior) {
        if (s.link.status == LinkStatus.ACTIVE) {
            emit(s.id, RealtimePayload.StatusUpdated(statusOf(s)))
        }
    }

    // ---- realtime ------------------------------------------------------------

    override fun startRealtime() {
        // Calling this again while the loop is running is a no-op, so repeated calls never start a
        // second ticker.
        if (tickJob?.isActive == true) return
        tickJob = scope.launch {
            _live.value = LiveState.CONNECTING
            delay(400)
            _live.value = LiveState.CONNECTED
            _connected.emit(Unit)
            while (isActive) {
                delay(6_000)
                // While logged out the loop keeps running and only skips the tick, so logging back
                // in resumes updates without a restart.
                if (!_loggedIn.value) continue
                // Ticks take the same mutex as request handlers, so a tick never changes seniors
                // halfway through a request.
                mutex.withLock { tick() }
            }
        }
    }

    override fun stopRealtime() {
        tickJob?.cancel(); tickJob = null
        _live.value = LiveState.STOPPED
    }
}
