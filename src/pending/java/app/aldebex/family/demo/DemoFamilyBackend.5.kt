package app.aldebex.family.demo

import android.content.SharedPreferences
import app.aldebex.designsystem.edition.Edition
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.model.DeviceHealth
import app.aldebex.model.EditMode
import app.aldebex.model.FamilyUser
import app.aldebex.model.FieldError
import app.aldebex.model.LocationMode
import app.aldebex.model.LocationSummary
import app.aldebex.model.Scope
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.SetupPackCreated
import app.aldebex.model.SetupPackRequest
import app.aldebex.model.SetupPackStatus
import app.aldebex.model.SetupPackSummary
import app.aldebex.model.StatusSummary
import app.aldebex.network.ApiResult
import kotlin.random.Random
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DemoFamilyBackend(
    private val edition: Edition,
    private val prefs: SharedPreferences,
) : FamilyBackend, DemoControls {

    private val mutex = Mutex()
    private var user: FamilyUser = buildWorld(now()).user
    private val packs = mutableListOf<SetupPackSummary>()

    override suspend fun setupPacks(): ApiResult<List<SetupPackSummary>> {
        // The copy is taken under the lock, so later creates do not change a list already
        // returned.
        latency(); return mutex.withLock { ApiResult.Success(packs.toList()) }
    }

    override suspend fun createSetupPack(request: SetupPackRequest): ApiResult<SetupPackCreated> {
        // All checks run, so one response lists every problem, and "contacts" can appear twice. An
        // empty contact list fails both the count and the emergency-contact check.
        latency(); val errs = buildList {
            if (request.addressAs.isBlank()) add(FieldError("addressAs", "required"))
            if (request.contacts.size !in 2..5) add(FieldError("contacts", "2-5"))
            if (request.contacts.none { it.id == request.emergencyContactId })
                add(FieldError("emergencyContactId", "not in contacts"))
            if (request.contacts.any { it.phones.isEmpty() }) add(FieldError("contacts", "phone required"))
            if (request.relationLabel.isBlank()) add(FieldError("relationLabel", "required"))
        }
        if (errs.isNotEmpty()) return fail(400, "validation_failed", errors = errs)
        // 8 random decimal digits
        val code = (1..8).joinToString("") { Random.nextInt(10).toString() }
        // Expiry is 24 × 3600 × 1000 = 86,400,000 ms, one day after creation. The gift link
        // carries the same code as the summary.
        val created = SetupPackCreated(nextId("pck"), code, now() + 24 * 3600 * 1000L, "aldebex://gift?code=$code")
        mutex.withLock {
            // Newest pack goes first, so setupPacks lists in reverse creation order.
            packs.add(0, SetupPackSummary(
                created.id, code, SetupPackStatus.ACTIVE, request.addressAs,
                createdAt = now(), expiresAt = created.expiresAt))
        }
        return ApiResult.Success(created)
    }

    override suspend fun status(seniorId: String): ApiResult<StatusSummary> =
        onSenior(seniorId) { s, _ -> ApiResult.Success(statusOf(s)) }

    override suspend fun health(seniorId: String): ApiResult<DeviceHealth> =
        onSenior(seniorId) { s, g ->
            if (!g.isOn(Scope.STATUS_VIEW)) return@onSenior fail(403, "scope_denied", Scope.STATUS_VIEW)
            ApiResult.Success(DeviceHealth(
                s.id, s.online, DemoWorldBuilder(now(), user.id to user.displayName, edition).heartbeat(s), s.lastSeenAt))
        }

    override suspend fun config(seniorId: String): ApiResult<SeniorConfigView> =
        onSenior(seniorId) { s, g ->
            val canEdit = g.editMode(Scope.CONTACTS_EDIT) != EditMode.OFF || g.editMode(Scope.REMINDERS_EDIT) != EditMode.OFF ||
                g.editMode(Scope.MEDS_EDIT) != EditMode.OFF; val canView = canEdit || g.isOn(Scope.MEDS_VIEW) ||
                g.editMode(Scope.BLUEPRINT_PROPOSE) != EditMode.OFF || g.editMode(Scope.MODULES_TOGGLE) != EditMode.OFF
            // Any edit scope, MEDS_VIEW, BLUEPRINT_PROPOSE or MODULES_TOGGLE is enough to see the
            // config; a denial always names CONTACTS_EDIT, whichever scope is missing.
            if (!canView) return@onSenior fail(403, "scope_denied", Scope.CONTACTS_EDIT)
            // Each section is null unless the grant covers it, so callers must treat a null
            // section as hidden, not empty. Medications show with either MEDS_EDIT or MEDS_VIEW.
            ApiResult.Success(SeniorConfigView(
                version = s.config.version,
                contacts = if (g.editMode(Scope.CONTACTS_EDIT) != EditMode.OFF) s.config.contacts else null,
                reminders = if (g.editMode(Scope.REMINDERS_EDIT) != EditMode.OFF) s.config.reminders else null,
                medications = if (g.editMode(Scope.MEDS_EDIT) != EditMode.OFF || g.isOn(Scope.MEDS_VIEW)) s.config.medications else null,
                blueprint = if (g.editMode(Scope.BLUEPRINT_PROPOSE) != EditMode.OFF || g.editMode(Scope.MODULES_TOGGLE) != EditMode.OFF) s.config.blueprint else null,
                prefs = if (g.editMode(Scope.BLUEPRINT_PROPOSE) != EditMode.OFF || g.editMode(Scope.MODULES_TOGGLE) != EditMode.OFF) s.config.prefs else null,
                updatedAt = s.config.updatedAt))
        }

    override suspend fun location(seniorId: String): ApiResult<LocationSummary> =
        onSenior(seniorId) { s, g ->
            if (g.locationMode() == LocationMode.OFF) return@onSenior fail(403, "location_not_shared")
            ApiResult.Success(statusOf(s).location!!)
        }

}
