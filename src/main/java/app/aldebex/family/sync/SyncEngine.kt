package app.aldebex.family.sync

import app.aldebex.family.core.Clock
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.CommandsRepository
import app.aldebex.family.data.repo.LocationRepository
import app.aldebex.family.data.repo.MediaRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.family.data.repo.SessionRepository
import app.aldebex.family.data.repo.SosRepository
import app.aldebex.family.data.repo.TimelineRepository
import app.aldebex.family.data.settings.SettingsStore
import app.aldebex.family.notifications.NotifChannel
import app.aldebex.family.notifications.NotificationPolicy
import app.aldebex.model.Event
import app.aldebex.model.GrantSet
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationMode
import app.aldebex.model.RealtimeEnvelope
import app.aldebex.model.RealtimePayload
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SosEvent
import app.aldebex.model.SosStatus
import app.aldebex.network.ApiResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref
import app.aldebex.family.data.backend.LiveState

/**
 * The app's sync lifecycle: wires the realtime streams into the data
 * repositories, re-derives per-senior state on refresh, and raises
 * notifications (SOS, removed links, timeline events) through [Notifier].
 *
 * [Notifier] is an interface (the composition root supplies the Android one;
 * tests supply a fake); everything else is concrete.
 */
class SyncEngine(
    internal val backend: FamilyBackend,
    internal val session: SessionRepository,
    private val seniors: SeniorsRepository,
    internal val timeline: TimelineRepository,
    private val location: LocationRepository,
    internal val commands: CommandsRepository,
    internal val care: CareRepository,
    internal val media: MediaRepository,
    internal val sos: SosRepository,
    private val settings: SettingsStore,
    private val notifier: Notifier,
    private val clock: Clock,
    private val scope: CoroutineScope,
    /** True while the app is in front — drives opening the SOS screen
     *  instantly. */
    internal val isForeground: () -> Boolean,
    /** Background work hook; defaults to a no-op. */
    internal val background: BackgroundWork = BackgroundWork.None,
) {
    private val _syncing = MutableStateFlow(false)

    /** Shell spinner signal (pull-to-refresh / periodic). */
    val syncing: StateFlow<Boolean> = _syncing.asStateFlow()

    /** Serializes SOS alerting so the notifiedSos marker is checked and
     *  written once per alert. */
    private val sosAlerts = Mutex()

    /** Wire the backend streams. Called once at startup. */
    fun start() {
        // Each collect suspends for the stream's lifetime, so every stream needs its own
        // coroutine.
        scope.launch { backend.envelopes.collect { handle(it) } }
        scope.launch {
            backend.connected.collect {
                // Each (re)connect: catch up missed events.
                catchUp()
            }
        }
        scope.launch { watchSession() }
        scope.launch { watchLiveState() }
    }

    /**
     * A catch-up refresh for a watcher: a failure is swallowed so the watcher keeps collecting,
     * while cancellation still stops it.
     */
    internal suspend fun catchUp() {
        runCatching { refreshAll() }.onFailure { if (it is CancellationException) throw it }
    }

    /** Reacts to login state changes; a fresh login triggers a catch-up. */
    private suspend fun watchSession() {
        // Starts as null so an initial logged-in emission counts as a fresh login and triggers a
        // catch-up; an initial false does nothing.
        var previous: Boolean? = null
        // Schedules or cancels the background poll and rebuilds realtime on each change.
        val logged = SessionLoggedCollector(this, Ref.ObjectRef())
        session.loggedIn.collect { current ->
            if (current && previous != true) catchUp()
            previous = current
            logged.emit(current)
        }
    }

    /** Reacts to the backend's live state; a regained connection triggers
     *  a catch-up. */
    private suspend fun watchLiveState() {
        // Starts false so the first connected emission also triggers a catch-up.
        var wasConnected = false
        backend.liveState.collect { state ->
            val connected = state == LiveState.CONNECTED
            if (connected && !wasConnected) catchUp()
            wasConnected = connected
        }
    }

    /** Re-list seniors and apply to storage. On success, any link that was
     *  ACTIVE and comes back REVOKED raises a per-senior alert. */
    private suspend fun refreshSeniors(): ApiResult<List<SeniorSummary>> {
        // Taken before the refresh so old and new link statuses can be compared.
        val before = seniors.snapshot()
        val result = seniors.refresh(clock.now())
        if (result !is ApiResult.Success) return result
        // Only an ACTIVE→REVOKED transition alerts; a link already revoked, or first seen as
        // revoked, stays silent.
        result.value.filter { it.link.status == LinkStatus.REVOKED }.forEach { gone ->
            val wasActive = before.any { it.seniorId == gone.seniorId && it.link.status == LinkStatus.ACTIVE }
            if (wasActive) notifier.linkRemoved(gone.addressAs)
        }
        return result
    }

    /** Full re-derivation: pending SOS acks, seniors sweep, per-link resync
     *  and SOS reconciliation. */
    suspend fun refreshAll(): ApiResult<*> {
        _syncing.value = true
        try {
            // A failed ack flush must not stop the rest of the refresh.
            runCatching { sos.flushPendingAcks() }
            val listed = refreshSeniors()
            if (listed is ApiResult.Success) {
                val active = listed.value.filter { it.link.status == LinkStatus.ACTIVE }
                // One link's failure must not black out the rest of the
                // family's data on the shared screen.
                coroutineScope {
                    // runCatching inside each launch keeps one failing resync from cancelling its
                    // siblings; coroutineScope waits for all of them before SOS reconciliation
                    // runs.
                    active.forEach { senior -> launch { runCatching { resyncSenior(senior.seniorId) } } }
                }
                active.forEach { reconcileSos(it) }
                settings.updateMarkers { it.copy(lastSyncAt = clock.now()) }
            }
            return listed
        } finally {
            // Reset in finally so the spinner clears even when a step throws.
            _syncing.value = false
        }
    }

    /**
     * Re-derive one senior's state. Location zones are refreshed for LIVE
     * and ASK modes, the trail only for LIVE.
     */
    suspend fun resyncSenior(seniorId: String) {
        // Unknown or non-ACTIVE seniors are left untouched.
        val summary = seniors.snapshot().firstOrNull { it.seniorId == seniorId && it.link.status == LinkStatus.ACTIVE } ?: return
        timeline.refresh(seniorId)
        care.refreshConfig(seniorId)
        care.refreshProposals(seniorId)
        commands.refresh(seniorId)
        val mode = summary.status?.location?.mode
            ?: GrantSet(summary.link.grants, clock.now()).locationMode()
        if (mode == LocationMode.LIVE || mode == LocationMode.ASK) {
            location.refreshZones(seniorId)
        }
        if (mode != LocationMode.LIVE) return
        location.refreshTrail(seniorId)
    }

    /**
     * An open SOS that was not yet notified is alerted once; if history
     * holds a notified, unresolved SOS other than the open one, the history
     * is refreshed.
     */
    private suspend fun reconcileSos(senior: SeniorSummary) {
        // A resolved activeSos is treated as no open SOS. A listing fetched before an ack or a
        // resolve landed is stale, so the stored state furthest along wins.
        val open = senior.status?.activeSos?.let { sos.sos(senior.seniorId, it.id).first() ?: it }
            ?.takeIf { it.status != SosStatus.RESOLVED }
        if (open != null) {
            sosAlerts.withLock {
                // The marker is read under the same lock that alert() writes under, so a realtime
                // SosAlert racing a refresh notifies once.
                if (!settings.currentMarkers().notifiedSos.contains(open.id)) alert(open)
            }
        }
        val notified = settings.currentMarkers().notifiedSos
        val unsettled = sos.history(senior.seniorId).first().any {
            it.id in notified && it.status != SosStatus.RESOLVED
                && it.id != open?.id
        }
        if (unsettled) sos.refreshHistory(senior.seniorId)
    }

    /**
     * Clears the SOS notification and forgets the id, but only for an SOS
     * this device alerted.
     */
    suspend fun onSosResolved(sosId: String) {
        // Ids this device never alerted have no notification to clear.
        if (sosId !in settings.currentMarkers().notifiedSos) return
        notifier.clearSos(sosId)
        settings.updateMarkers { it.copy(notifiedSos = it.notifiedSos - sosId) }
    }

    /** Dispatch one realtime envelope into storage + alerts. */
    suspend fun handle(envelope: RealtimeEnvelope) {
        val sid = envelope.seniorId
        when (val p = envelope.payload) {
            is RealtimePayload.EventAppended -> {
                timeline.append(p.event)
                markSeen(p.event) // never double-notify via catch-up
            }
            is RealtimePayload.StatusUpdated -> seniors.applyStatus(p.status)
            is RealtimePayload.CommandUpdated -> commands.apply(p.command)
            is RealtimePayload.ProposalUpdated -> care.apply(p.proposal)
            is RealtimePayload.ConfigUpdated -> sid?.let { care.refreshConfig(it) }
            is RealtimePayload.LocationUpdated -> sid?.let { location.applyFix(it, p.fix, p.reason) }
            is RealtimePayload.SosAlert -> onSos(p.sos)
            is RealtimePayload.SosUpdated -> {
                sos.apply(p.sos)
                if (p.sos.status == SosStatus.RESOLVED) notifier.clearSos(p.sos.id)
            }
            is RealtimePayload.LinkUpdated -> {
                val previous = seniors.snapshot()
                    .firstOrNull { it.seniorId == p.link.seniorId }
                seniors.applyLink(p.link)
                // Alerts only on an ACTIVE→REVOKED transition; a link for an unknown senior, or one
                // already revoked, is stored silently.
                if (p.link.status == LinkStatus.REVOKED && previous != null && previous.link.status == LinkStatus.ACTIVE) {
                    notifier.linkRemoved(previous.addressAs)
                }
            }
            is RealtimePayload.MessageReceived -> media.apply(p.message)
            else -> Unit
        }
    }

    private suspend fun onSos(event: SosEvent) {
        sosAlerts.withLock { alert(event) }
    }

    /** Alert body — caller holds sosAlerts. */
    private suspend fun alert(event: SosEvent) {
        sos.apply(event)
        // The resolved event is still stored above; only the ring is skipped.
        if (event.status == SosStatus.RESOLVED) return // never ring for a close
        val senior = seniors.snapshot().firstOrNull { it.seniorId == event.seniorId }
        // Notify only once per SOS id, tracked in the notifiedSos marker.
        val already = event.id in settings.currentMarkers().notifiedSos
        if (!already) {
            notifier.sos(senior, event)
            settings.updateMarkers { m ->
                // Cap the set so the stored value does not grow forever.
                m.copy(notifiedSos = (m.notifiedSos + event.id).toList().takeLast(50).toSet())
            }
        }
        // Foreground: open the SOS screen on every alert, not only the first.
        if (isForeground()) {
            notifier.openSosScreen(event.seniorId, event.id)
        }
    }

    /** Track per-senior newest-seen-event time (catch-up boundary). */
    private suspend fun markSeen(event: Event) {
        markSeen(event.seniorId, event.at)
    }

    internal suspend fun markSeen(seniorId: String, at: Long) {
        settings.updateMarkers { m ->
            val prev = m.lastEventAt[seniorId] ?: 0L
            // Keeps the marker monotonic: an event at or before the stored time returns the
            // markers unchanged, e.g. prev 1000, at 900 leaves 1000.
            if (at <= prev) m else m.copy(lastEventAt = m.lastEventAt + (seniorId to at))
        }
    }

    /**
     * The background catch-up sweep: for every ACTIVE link, pull events since
     * the boundary and notify under the policy; also reconcile SOS and
     * refresh proposals. Returns whether the pending SOS acks were delivered,
     * or whether a failed listing should not be retried.
     */
    suspend fun pollAndNotify(): Boolean {
        // Logged out counts as done (true) so the background work is not rescheduled.
        if (!session.loggedIn.first()) return true // nothing to do, must not retry
        val acksDelivered = sos.flushPendingAcks()
        val listed = refreshSeniors()
        // true tells the caller not to retry: a 4xx is terminal. A 5xx or a network error returns
        // false so the sweep is retried.
        val seniorsList = when (listed) {
            is ApiResult.Success -> listed.value
            // A 4xx is terminal; only server errors are worth a retry.
            is ApiResult.Failure -> return listed.status < 500
            is ApiResult.NetworkError -> return false
        }
        val before = settings.current()
        val me = NotificationPolicy.Me(before.user?.id, before.user?.displayName)
        for (senior in seniorsList.filter { it.link.status == LinkStatus.ACTIVE }) {
            reconcileSos(senior)
            // A failed timeline fetch skips this senior entirely, so its boundary does not move
            // and its proposals are not refreshed until the next sweep.
            val page = timeline.refresh(senior.seniorId).getOrNull() ?: continue
            // Strict `>`: events at the boundary were already notified; the
            // marker advances to the newest item only after routing.
            val markers = settings.currentMarkers()
            val lastSeen = markers.lastEventAt[senior.seniorId]
            val newest = page.items.maxOfOrNull { it.at }
            // No stored boundary means this senior was never swept; skip notifying and let the
            // marker be seeded below.
            if (lastSeen != null) {
                page.items
                    .filter { it.at > lastSeen }
                    .sortedBy { it.at }
                    .forEach { event ->
                        val channel = NotificationPolicy.decide(event, me, before.notify)
                            ?: return@forEach
                        // SOS is alerted through the SOS path, not as a timeline event.
                        if (channel == NotifChannel.SOS) return@forEach
                        notifier.event(senior, event, channel)
                    }
            }
            // Advance the boundary to the newest item on the page, never below the old one. On the
            // first sweep for a senior (no boundary yet) nothing is notified; this only seeds the
            // marker, so history is never replayed as new alerts.
            newest?.let { head -> settings.updateMarkers { m -> m.copy(lastEventAt = m.lastEventAt + (senior.seniorId to maxOf(head, m.lastEventAt[senior.seniorId] ?: 0L))) } }
            care.refreshProposals(senior.seniorId)
        }
        settings.updateMarkers { it.copy(lastSyncAt = clock.now()) }
        return acksDelivered
    }
}
