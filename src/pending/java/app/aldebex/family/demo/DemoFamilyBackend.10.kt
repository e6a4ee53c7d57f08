package app.aldebex.family.demo

import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.settings.DemoScenario
import app.aldebex.model.AckSosRequest
import app.aldebex.model.EventPayload
import app.aldebex.model.FamilyUser
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationMode
import app.aldebex.model.Page
import app.aldebex.model.RealtimePayload
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.Scope
import app.aldebex.model.SosAck
import app.aldebex.model.SosEvent
import app.aldebex.model.SosStatus
import app.aldebex.network.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DemoFamilyBackend(private val context: Context, private val baseDelayMs: Long = 200L) : FamilyBackend, DemoControls {

    /** Scope for background work that outlives a single call. */
    private val scope: CoroutineScope = ProcessLifecycleOwner.get().lifecycleScope
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Guards replacement and reads of seniors in reset and trailOf.
     */
    private val mutex = Mutex()

    private lateinit var user: FamilyUser
    /**
     * Reading either field before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var seniors: List<DemoSenior>

    // --- SOS / incidents ----------------------------------------------

    override suspend fun sosHistory(seniorId: String, cursor: String?, limit: Int?): ApiResult<Page<SosEvent>> = onSenior(seniorId) { s, g ->
        if (!g.isOn(Scope.ALERTS_SOS)) return@onSenior fail(403, "scope_denied", Scope.ALERTS_SOS)
        val mode = g.locationMode()
        // Strip the location when sharing is off, and from resolved incidents unless sharing is live.
        fun shown(e: SosEvent): SosEvent = when (mode) {
            LocationMode.OFF -> e.copy(location = null)
            LocationMode.LIVE -> e
            else -> if (e.status == SosStatus.RESOLVED) e.copy(location = null) else e
        }
        ApiResult.Success(page(s.sos.map { shown(it) }, cursor, limit))
    }

    override suspend fun ackSos(seniorId: String, sosId: String, request: AckSosRequest): ApiResult<SosEvent> = onSenior(seniorId) { s, g ->
        if (!g.isOn(Scope.ALERTS_SOS)) return@onSenior fail(403, "scope_denied", Scope.ALERTS_SOS)
        // An unknown incident id gives 404.
        val idx = s.sos.indexOfFirst { it.id == sosId }
        if (idx < 0) return@onSenior fail(404, "not_found")
        val sos = s.sos[idx]
        if (sos.status == SosStatus.RESOLVED) return@onSenior fail(409, "invalid_state")
        // Default note used when the request carries no message.
        val note = request.message ?: "دارم میام"
        // A repeat acknowledgement by the same member leaves the incident unchanged, so no
        // duplicate ack is appended, though the event, emit and status push below still happen.
        val alreadyMine = sos.acks.any { it.memberId == user.id }
        val updated = if (alreadyMine) sos else sos.copy(status = SosStatus.ACKNOWLEDGED,
            acks = sos.acks + SosAck(user.id, user.displayName, now(), note))
        s.sos[idx] = updated
        addEvent(s, meActor(), EventPayload.SosAcked(sosId, user.id, user.displayName, note))
        emit(s.id, RealtimePayload.SosUpdated(updated))
        pushStatus(s)
        // Launched on the process scope rather than awaited, so the follow-up can run after this
        // call has returned.
        scope.launch { ackSosFollowUp(s, sosId) }
        ApiResult.Success(updated)
    }

    override suspend fun resolveSos(seniorId: String, sosId: String, request: ResolveSosRequest): ApiResult<SosEvent> = onSenior(seniorId) { s, g ->
        if (!g.isOn(Scope.ALERTS_SOS)) return@onSenior fail(403, "scope_denied", Scope.ALERTS_SOS)
        val idx = s.sos.indexOfFirst { it.id == sosId }
        if (idx < 0) return@onSenior fail(404, "not_found")
        val sos = s.sos[idx]
        // Resolving is allowed only for a member who has already acknowledged this incident, and
        // never twice; anything else answers 409.
        if (sos.status == SosStatus.RESOLVED || sos.acks.none { it.memberId == user.id }) return@onSenior fail(409, "invalid_state")
        val updated = sos.copy(status = SosStatus.RESOLVED, resolvedAt = now(), resolvedBy = meActor(),
            outcome = request.outcome, resolutionNote = request.note)
        s.sos[idx] = updated; addEvent(s, meActor(), EventPayload.SosResolved(sosId, request.outcome, user.displayName)); emit(s.id, RealtimePayload.SosUpdated(updated)); pushStatus(s)
        ApiResult.Success(updated)
    }

    // --- Demo-only scenario control -----------------------------------

    override fun reset(scenario: DemoScenario) {
        prefs.edit { putString(KEY, scenario.name) }
        // The rebuild runs asynchronously under the mutex, so reset returns before seniors is
        // replaced; the scenario name is written to prefs first.
        scope.launch { mutex.withLock { seniors = buildWorld() } }
    }

    /** Snapshot of a senior's location trail, or an empty list if the senior is unknown. */
    internal suspend fun trailOf(seniorId: String): List<LocationFix> = mutex.withLock { seniors.firstOrNull { it.id == seniorId }?.trail?.toList().orEmpty() }

    private companion object { const val PREFS = "aldebex_demo"; const val KEY = "scenario" }
}
