package app.aldebex.family.map

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.R
import app.aldebex.family.core.Clock
import app.aldebex.family.core.Geo
import app.aldebex.family.core.Problems
import app.aldebex.family.core.SavedDraft
import app.aldebex.family.core.UiText
import app.aldebex.family.core.tickerFlow
import app.aldebex.family.data.repo.CommandsRepository
import app.aldebex.family.data.repo.LocationRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.Command
import app.aldebex.model.CommandResult
import app.aldebex.model.CommandType
import app.aldebex.model.GrantSet
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationMode
import app.aldebex.model.SafeZone
import app.aldebex.model.SeniorSummary
import app.aldebex.network.ApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Feeds the map from `LocationRepository` / `CommandsRepository` and owns the
 * safe-zone draft. The draft survives process death through `SavedDraft`
 * keyed `"zone"`.
 */
class MapViewModel(
    private val seniors: SeniorsRepository,
    private val location: LocationRepository,
    private val commands: CommandsRepository,
    private val clock: Clock,
    /** Clock ticks that drive the time-derived state. */
    ticks: Flow<Long> = tickerFlow(clock, 20_000L),
    saved: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {
    // ── Saved state ─────────────────────────────────────────────────────────────
    private val zoneStore = SavedDraft(saved, "zone", ZoneDraft.serializer())
    private val draft = MutableStateFlow(zoneStore.restore())

    // ── Non-saved state ─────────────────────────────────────────────────────────
    /** first = refreshing, second = saving a zone, third = a refresh has completed */
    private val flags = MutableStateFlow(Triple(false, false, false))
    /**
     * CameraTarget carries this key, so each bump gives an unequal target. The camera then moves
     * even when the coordinates are unchanged.
     */
    internal val cameraKey = MutableStateFlow(0)

    private val ticker = ticks

    /**
     * Each event reaches one collector only. Events sent with no collector wait in the buffer, and
     * send suspends once the buffer is full.
     */
    private val _events = Channel<MapEvent>(Channel.BUFFERED)
    val events: Flow<MapEvent> = _events.receiveAsFlow()

    /**
     * Only id changes pass, so status updates for the same senior don't restart the per-senior
     * streams.
     */
    private val selectedId =
        seniors.selected
            .map { it?.seniorId }
            .distinctUntilChanged()

    /**
     * flatMapLatest cancels the previous senior's trail, zone and command streams when the
     * selection changes.
     */
    private val data: Flow<Data> =
        selectedId.flatMapLatest { id ->
            if (id == null) {
                // With no senior, a constant empty Data keeps the outer combine emitting.
                flowOf(Data(emptyList(), emptyList(), null))
            } else {
                combine(
                    location.trail(id),
                    location.zones(id),
                    commands.latest(id, CommandType.REQUEST_LOCATION),
                ) { t, z, c -> Data(t, z, c) }
            }
        }

    /**
     * combine emits nothing until all five inputs have emitted, ticker included. Until then
     * collectors see the default MapUiState(). Upstream stays active for 5 s after the last
     * collector leaves.
     */
    val state: StateFlow<MapUiState> =
        combine(
            seniors.active,
            seniors.selected,
            data,
            combine(draft, flags, cameraKey) { d, f, k -> Triple(d, f, k) },
            ticker,
        ) { all, selected, rest, dfk, now ->
            val (dr, f, key) = dfk
            val grants = selected?.link?.grants ?: emptyList()
            // The live status mode wins. Otherwise the grants are evaluated against the tick time,
            // so the mode is recomputed on every tick (every 20 s by default). modeOf evaluates
            // grants without a time.
            val mode = selected?.status?.location?.mode ?: GrantSet(grants, now).locationMode()

            // The status fix first, else the fix from the latest location request.
            val fix =
                selected?.status?.location?.lastFix
                    ?: (rest.latest?.result as? CommandResult.Location)?.fix

            MapUiState(
                all,
                selected,
                mode,
                MapRequestState.of(mode, rest.latest, now),
                fix,
                selected?.status?.location?.zoneName
                    ?: Geo.zoneOf(fix, rest.zones)?.name,
                // only the last 24 h of the trail are drawn
                if (mode == LocationMode.LIVE) rest.trail.filter { it.at >= now - 86_400_000L } else emptyList(),
                rest.zones,
                dr,
                f.second,
                f.first,
                when {
                    // With a draft, aim slightly south of its centre.
                    dr != null -> CameraTarget(dr.lat - DRAFT_LAT_OFFSET, dr.lon, 16.0, key)
                    fix != null -> CameraTarget(fix.lat, fix.lon, 16.0, key)
                    else -> null
                },
                now,
                f.third,
                true,
                LiveShare.of(mode, selected?.status?.online, selected?.status?.location?.liveActive),
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MapUiState())

    init {
        // Switching seniors starts the refresh chain and recentres the camera.
        viewModelScope.launch {
            // Holds the last (id, mode) pair seen. It starts null, so the first selected senior
            // always counts as a new identity and gets a refresh and a camera bump.
            var shown: Pair<String, LocationMode>? = null
            seniors.selected
                .map { it?.let { s -> s.seniorId to modeOf(s) } }
                .distinctUntilChanged()
                .collect { now ->
                    val before = shown
                    shown = now
                    // shown is already reset to null at this point, so deselecting and then
                    // reselecting the same senior counts as a new identity.
                    if (now == null) return@collect
                    val (id, mode) = now
                    when {
                        before?.first != id -> { // the identity changed
                            cameraKey.update { it + 1 }
                            refresh(id)
                        }

                        // For the same senior, a change to SOS_ONLY or OFF triggers nothing. Only
                        // a change to a mode that can read location refreshes.
                        mode == LocationMode.LIVE || mode == LocationMode.ASK -> { // same senior, mode changed to one that can read location
                            refresh(id)
                        }
                    }
                }
        }
    }

    /** Prefer the senior's last-known status, else the mode from the grant set. */
    private fun modeOf(senior: SeniorSummary?): LocationMode =
        senior?.status?.location?.mode ?: GrantSet(senior?.link?.grants.orEmpty()).locationMode()

    /** The fix and the zones when location can be read, the trail only when live, then the commands. */
    private suspend fun refresh(seniorId: String) {
        flags.update { it.copy(first = true) }

        // Read the repository snapshot rather than the cached selected senior.
        val senior = seniors.snapshot().find { it.seniorId == seniorId }
        val mode = modeOf(senior)
        if (mode == LocationMode.LIVE || mode == LocationMode.ASK) {
            location.refreshLocation(seniorId)
            location.refreshZones(seniorId)
        }
        if (mode == LocationMode.LIVE) location.refreshTrail(seniorId)
        commands.refresh(seniorId)
        // Refresh finished; mark that at least one refresh has completed.
        flags.update { it.copy(first = false, third = true) }
    }

    fun select(id: String): Job = viewModelScope.launch { seniors.select(id) }

    /** The "center" button. */
    fun recenter() = cameraKey.update { it + 1 }

    /**
     * Asks the senior's phone for a fresh location, or explains why it cannot
     * be asked, based on the current request state.
     */
    fun requestUpdate() {
        // The request state is read once, at call time, and the branch below acts on that state
        // even if it changes while the coroutine runs.
        val s = state.value
        val senior = s.selected ?: return
        val name = senior.addressAs
        viewModelScope.launch {
            when (s.request) {
                MapRequestState.Live -> {
                    val fix = s.fix
                    // With the 10-minute threshold (600_000 ms), a fix taken 11 minutes ago
                    // (660_000 ms) triggers a new request. A 5-minute-old fix only refreshes.
                    if (fix == null || clock.now() - fix.at > STALE_FIX_MS) {
                        commands.send(senior.seniorId, CommandType.REQUEST_LOCATION)
                    }
                    // Refresh, then recentre the camera.
                    refresh(senior.seniorId)
                    // refresh suspends until every repository call returns, so the camera
                    // recentres on the refreshed data.
                    cameraKey.update { it + 1 }
                }

                is MapRequestState.Waiting ->
                    _events.send(MapEvent.Message(UiText.res(R.string.map_still_waiting, name)))

                MapRequestState.SosOnly, MapRequestState.Off ->
                    // Without the location grant nothing can be asked; explain instead.
                    _events.send(MapEvent.Message(UiText.res(R.string.qa_where_sos_only, name)))

                else -> {
                    val r = commands.send(senior.seniorId, CommandType.REQUEST_LOCATION)
                    _events.send(
                        MapEvent.Message(
                            if (r is ApiResult.Success) {
                                UiText.res(R.string.qa_where_requested, name)
                            } else {
                                Problems.text(r, name)
                            },
                        ),
                    )
                }
            }
        }
    }

    /** The currently selected senior's id, or null when none is selected. */
    suspend fun currentSeniorId(): String? = seniors.selected.first()?.seniorId

    // ── The safe-zone draft ──────────────────────────────────────────────────────

    private fun setDraft(next: ZoneDraft?) {
        // The flow and the saved state are updated together, so a restored draft matches the one
        // last shown.
        draft.value = next
        if (next == null) zoneStore.clear() else zoneStore.save(next)
    }

    /** Opens the zone form at the given point. */
    fun startZone(
        lat: Double,
        lon: Double,
    ) {
        if (!zonesAllowed()) return
        // The default radius of 150 lies inside the 50–2000 range enforced by onZoneRadius.
        setDraft(ZoneDraft(zoneId = null, name = "", lat = lat, lon = lon, radiusM = 150))
        cameraKey.update { it + 1 } // centre the camera on the new zone
    }

    fun startZoneHere() {
        // This does nothing without a known fix. startZone also returns when zones are not
        // allowed.
        val fix = state.value.fix ?: return
        startZone(fix.lat, fix.lon)
    }

    fun editZone(zone: SafeZone) {
        setDraft(ZoneDraft.of(zone))
        cameraKey.update { it + 1 }
    }

    /**
     * The name is capped at 30 chars. With no draft, copy yields null and the saved draft is
     * cleared.
     */
    fun onZoneName(v: String) = setDraft(draft.value?.copy(name = v.take(30)))

    /**
     * The radius is clamped, e.g. 10 becomes 50 and 5000 becomes 2000.
     */
    fun onZoneRadius(v: Int) = setDraft(draft.value?.copy(radiusM = v.coerceIn(50, 2000)))

    fun cancelZone() = setDraft(null)

    /** Zones can be edited only in LIVE or ASK mode. */
    fun zonesAllowed(): Boolean = state.value.mode == LocationMode.LIVE || state.value.mode == LocationMode.ASK

    fun saveZone() {
        val d = draft.value ?: return
        val senior = state.value.selected ?: return
        // An invalid draft returns without any event or flag change.
        if (!d.valid) return
        flags.update { it.copy(second = true) }
        viewModelScope.launch {
            val r = location.saveZone(senior.seniorId, d.zoneId, d.toUpsert())
            // The saving flag clears before the outcome is reported, on success and failure alike.
            flags.update { it.copy(second = false) }
            when {
                r is ApiResult.Success -> {
                    // The draft is cleared only on success, so a failed save leaves the form
                    // filled for another try.
                    setDraft(null)
                    _events.send(MapEvent.Message(UiText.res(R.string.zone_saved, d.name.trim(), senior.addressAs)))
                }

                // creating a zone over the limit comes back as `conflict`; name the limit
                d.zoneId == null && r is ApiResult.Failure && r.code == "conflict" ->
                    _events.send(MapEvent.Message(UiText.res(R.string.zone_limit, senior.addressAs)))

                else -> _events.send(MapEvent.Message(Problems.text(r, senior.addressAs)))
            }
        }
    }

    fun deleteZone() {
        val d = draft.value ?: return
        val id = d.zoneId ?: return // an unsaved zone has nothing to delete
        val senior = state.value.selected ?: return
        viewModelScope.launch {
            val r = location.deleteZone(senior.seniorId, id)
            // A failed delete keeps the draft open.
            if (r is ApiResult.Success) setDraft(null)
            _events.send(
                MapEvent.Message(
                    if (r is ApiResult.Success) {
                        UiText.res(R.string.zone_deleted, d.name)
                    } else {
                        Problems.text(r, senior.addressAs)
                    },
                ),
            )
        }
    }

    private data class Data(
        val trail: List<LocationFix>,
        val zones: List<SafeZone>,
        val latest: Command?,
    )

    companion object {
        /** Camera latitude offset while a zone draft is shown. */
        const val DRAFT_LAT_OFFSET = 0.0032

        /** A fix older than this is stale; asking again sends a new location request. */
        const val STALE_FIX_MS = 600_000L
    }
}
