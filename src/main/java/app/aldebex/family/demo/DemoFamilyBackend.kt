/*
 * Runs the family backend API and a set of demo controls entirely in memory, so the app works
 * without a server. World state is a list of DemoSenior objects built by DemoWorldBuilder, plus
 * the user, setup packs and media byte caches; identity, login flag and scenario persist in
 * private SharedPreferences. Most API calls go through onSenior, which adds a random delay, checks
 * login and link status, then runs the request under one Mutex. Changes are announced as
 * RealtimeEnvelope values on a shared flow, while delayed follow-ups (link approval, command
 * answers, the six-second walk tick) run as coroutines in the given scope and take the same mutex.
 */
package app.aldebex.family.demo

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.aldebex.designsystem.edition.Edition
import app.aldebex.engine.blueprint.ConfigApplier
import app.aldebex.engine.blueprint.ConfigApplyResult
import app.aldebex.engine.text.PersianDigits
import app.aldebex.family.core.AppEdition
import app.aldebex.family.core.Clock
import app.aldebex.family.core.Geo
import app.aldebex.family.core.Phones
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.backend.LiveState
import app.aldebex.family.data.settings.DemoScenario
import app.aldebex.model.AckSosRequest
import app.aldebex.model.Actor
import app.aldebex.model.ActorKind
import app.aldebex.model.AlbumPolicy
import app.aldebex.model.AppConfig
import app.aldebex.model.AuthTokens
import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.Command
import app.aldebex.model.CommandResult
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.DeviceHealth
import app.aldebex.model.DoseState
import app.aldebex.model.EditMode
import app.aldebex.model.Event
import app.aldebex.model.EventCategory
import app.aldebex.model.EventPayload
import app.aldebex.model.FamilyAuthResponse
import app.aldebex.model.FamilyMessage
import app.aldebex.model.FamilyUser
import app.aldebex.model.FamilySignIn
import app.aldebex.model.FieldError
import app.aldebex.model.GrantSet
import app.aldebex.model.Link
import app.aldebex.model.LinkChange
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationHistory
import app.aldebex.model.LocationMode
import app.aldebex.model.LocationReason
import app.aldebex.model.LocationSource
import app.aldebex.model.LocationSummary
import app.aldebex.model.MediaKind
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaPurpose
import app.aldebex.model.MediaSource
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.MedsToday
import app.aldebex.model.MessageDirection
import app.aldebex.model.MessageKind
import app.aldebex.model.OtpRequested
import app.aldebex.model.OtpVerifyRequest
import app.aldebex.model.Page
import app.aldebex.model.offsetPage
import app.aldebex.model.PasswordChangeRequest
import app.aldebex.model.PasswordLoginRequest
import app.aldebex.model.PasswordRegisterRequest
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.model.RealtimeEnvelope
import app.aldebex.model.RealtimePayload
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SafeZone
import app.aldebex.model.SafeZoneUpsert
import app.aldebex.model.Scope
import app.aldebex.model.SendMessageRequest
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SetupPackCreated
import app.aldebex.model.SetupPackRequest
import app.aldebex.model.SetupPackStatus
import app.aldebex.model.SetupPackSummary
import app.aldebex.model.SosAck
import app.aldebex.model.SosEvent
import app.aldebex.model.SosStatus
import app.aldebex.model.SosTrigger
import app.aldebex.model.StatusSummary
import app.aldebex.model.UpdateMeRequest
import app.aldebex.model.UploadStatus
import app.aldebex.network.ApiResult
import app.aldebex.network.ApiResult.Success
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Demo backend. Serves the Family app offline with simulated latency, plus a [DemoControls]
 * handle that drives the world the way another actor would.
 */
@Suppress("TooManyFunctions")
class DemoFamilyBackend(
    context: Context,
    internal val scope: CoroutineScope,
    private val clock: Clock,
    internal val edition: Edition? = AppEdition.current,
) : FamilyBackend, DemoControls {
    override val isDemo: Boolean = true

    /**
     * Holds the persisted demo values: login flag, phone, name, scenario, world key and data
     * version. verifyOtp, logout and updateMe write the same entries through the literal strings
     * "phone", "name" and "loggedIn", which match the KEY_* constants below.
     */
    private val prefs = context.getSharedPreferences("aldebex_demo", Context.MODE_PRIVATE)

    /** Who the world is built for: the edition id plus the world format, or empty without an edition. */
    private val worldKey = edition?.let { "${it.id}/2" }.orEmpty()

    /** True when a saved world exists that was built for a different [worldKey]. */
    private val worldRetold =
        prefs.all.isNotEmpty() && prefs.getString(KEY_EDITION, null).orEmpty() != worldKey

    /** Set when saved data comes from another data version or edition; consumed once by [consumeDataVersionChange]. */
    private val dataVersionChanged = AtomicBoolean(
        prefs.all.isNotEmpty() &&
            (prefs.getInt(KEY_DATA_VERSION, 0) != 3 || worldRetold),
    )

    /**
     * Runs after worldRetold and dataVersionChanged have read the old saved values, because Kotlin
     * runs property initializers and init blocks in declaration order; placed above them, the
     * checks would see the values written here and never detect a change. For example, a world
     * saved under "a/2" and opened with an edition whose id is "b" gives worldKey "b/2", so
     * worldRetold is true and the saved name is dropped before loadUser reads it.
     */
    init {
        prefs.edit {
            putInt(KEY_DATA_VERSION, 3)
            if (edition == null) {
                // With no edition nothing is kept under KEY_EDITION, so a later run that has an
                // edition finds the key missing and, if any other prefs exist, treats the world as
                // retold.
                remove(KEY_EDITION)
            } else {
                putString(KEY_EDITION, worldKey)
            }
            // A world retold for another edition drops the saved name so the default member applies.
            if (worldRetold) {
                remove(KEY_NAME)
            }
        }
    }

    /**
     * A missing or unrecognized saved name makes valueOf throw, and runCatching turns that into
     * TWO_SENIORS, so a stale scenario name never blocks world building.
     */
    private fun scenario(): DemoScenario = runCatching {
        DemoScenario.valueOf(prefs.getString(KEY_SCENARIO, null).orEmpty())
    }.getOrDefault(DemoScenario.TWO_SENIORS)

    /** Display name used for the demo user when none has been saved. */
    private val defaultMember: String = DemoCast.defaultMember(edition)

    /**
     * photoAnswers and whereAnswers choose which simulated photo and location requests get
     * declined in simulate, and walkTick positions the senior along the route in tick. None of
     * them is persisted, and buildWorld resets only walkTick.
     */
    private var photoAnswers = 0
    private var walkTick = 0
    private var whereAnswers = 0

    /**
     * Declared after defaultMember and the init block on purpose: loadUser reads defaultMember and
     * the name left in prefs, and buildWorld on the next line needs user to be set.
     */
    internal var user: FamilyUser = loadUser()
    /**
     * Replaced as a whole by verifyOtp and reset, so a DemoSenior captured before a rebuild is no
     * longer in the list; claimLink's delayed approval checks list membership before acting for
     * this reason.
     */
    private var seniors: MutableList<DemoSenior> = buildWorld()
    /**
     * Setup packs, newest first, held only in memory and returned as copies by setupPacks.
     */
    private val packs = mutableListOf<SetupPackSummary>()
    /**
     * Set by startRealtime and cleared by stopRealtime; a still-active job makes startRealtime
     * return without starting a second loop.
     */
    private var tickJob: Job? = null

    /** Serializes stateful demo transitions so concurrent actions cannot clobber each other. */
    internal val mutex = Mutex()

    /**
     * Shared by every prefix, so ids across types draw from one sequence: the first call
     * nextId("evt") gives "evt_demo_x1", and a following nextId("msg") gives "msg_demo_x2".
     */
    private val seq = AtomicInteger(1)
    internal fun nextId(prefix: String): String = "${prefix}_demo_x${seq.getAndIncrement()}"

    // ---- uploaded/"generated" response binaries ----
    internal val uploads = ConcurrentHashMap<String, ByteArray>()
    /**
     * Bytes produced by demoMediaBytes on first download, kept so later downloads of the same id
     * skip regeneration; uploads is checked before this map.
     */
    private val generated = ConcurrentHashMap<String, ByteArray>()

    // ---- flows ----
    private val _loggedIn = MutableStateFlow(prefs.getBoolean(KEY_LOGGED_IN, false))
    /**
     * With no replay, envelopes emitted while nobody collects are lost. tryEmit returns false and
     * drops the envelope when a slow collector leaves all 128 buffer slots full, because the
     * default overflow policy suspends, which tryEmit cannot do.
     */
    private val _envelopes = MutableSharedFlow<RealtimeEnvelope>(replay = 0, extraBufferCapacity = 128)
    /**
     * Signalled once per successful connect in startRealtime; a small buffer is enough because at
     * most one emission happens per loop start.
     */
    private val _connected = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 4)
    private val _live = MutableStateFlow(LiveState.STOPPED)

    /**
     * getAndSet hands the true value to the first caller only, so a detected version or edition
     * change is reported at most once per backend instance.
     */
    override fun consumeDataVersionChange(): Boolean = dataVersionChanged.getAndSet(false)

    override val loggedIn: Flow<Boolean> = _loggedIn
    /**
     * emptyFlow completes without emitting, so the demo never signals an expired session.
     */
    override val sessionExpired: Flow<Unit> = emptyFlow()
    override val envelopes: Flow<RealtimeEnvelope> = _envelopes
    override val connected: Flow<Unit> = _connected
    override val liveState: Flow<LiveState> = _live

    /**
     * Timestamps come from the injected Clock rather than the system clock, while delays still
     * follow coroutine time.
     */
    internal fun now(): Long = clock.now()

    /**
     * Falls back to KNOWN_PHONE and defaultMember when nothing is saved; 2_592_000_000 ms is 30 ×
     * 86,400,000 ms, the thirty days in the comment below.
     */
    private fun loadUser(): FamilyUser {
        val phone = prefs.getString(KEY_PHONE, null) ?: KNOWN_PHONE
        val name = prefs.getString(KEY_NAME, null) ?: defaultMember
        // The demo user joined 30 days ago.
        return FamilyUser(MY_ID, phone, name, now() - 2_592_000_000L)
    }

    /**
     * Resets walkTick so the walk restarts from the route's start, and builds from the saved
     * scenario with the current user's id and name, so user must be assigned before this runs.
     */
    private fun buildWorld(): MutableList<DemoSenior> {
        walkTick = 0
        return DemoWorldBuilder(now(), user.id to user.displayName, edition).build(scenario()).toMutableList()
    }

    /**
     * Returns ApiResult<Nothing>, which lets every endpoint return it as its own result type;
     * scope fills requiredScope so callers can tell which grant was missing.
     */
    internal fun fail(
        status: Int,
        code: String,
        scope: Scope? = null,
        errors: List<FieldError> = emptyList(),
    ): ApiResult<Nothing> =
        ApiResult.Failure(ProblemDetails.of(status, code, code).copy(errors = errors, requiredScope = scope))

    /** Simulated network round trip. */
    private suspend fun latency() {
        // nextLong's upper bound is exclusive, so each simulated round trip waits 180 to 419 ms.
        delay(Random.nextLong(180L, 420L))
    }

    /**
     * Envelope ids come from the same counter as all other ids, and the envelope is stamped with
     * the current clock time, not the time of the change it reports.
     */
    internal fun emit(seniorId: String, payload: RealtimePayload) {
        _envelopes.tryEmit(RealtimeEnvelope(nextId("rt"), now(), seniorId, payload))
    }

    /** Prepends the event to the senior's feed and announces it when the link's grants allow it. */
    internal fun addEvent(s: DemoSenior, actor: Actor, payload: EventPayload, at: Long = now()): Event {
        // The event is stored in every case, so events() can still list it, but it is announced
        // only when the link's grants cover its category; insertion at index 0 keeps the feed
        // newest first.
        val e = Event(nextId("evt"), s.id, at, actor, payload)
        s.events.add(0, e)
        if (GrantSet(s.link.grants).seesEvents(e.category)) {
            emit(s.id, RealtimePayload.EventAppended(e))
        }
        return e
    }

    /**
     * Built fresh from user on each call, so a rename through updateMe shows on later events but
     * not on ones already recorded.
     */
    internal fun meActor(): Actor = Actor(ActorKind.FAMILY, user.id, user.displayName)

    /**
     * The senior appears in events under addressAs rather than displayName.
     */
    private fun seniorActor(s: DemoSenior): Actor = Actor(ActorKind.SENIOR, s.id, s.addressAs)

    companion object {
        // The only one-time code verifyOtp accepts; requestOtp also returns it as devCode.
        const val DEMO_CODE = "123456"
        const val KNOWN_PHONE = "+989121234567"
        const val MY_ID = "usr_demo"

        /** One demo tick every six seconds. */
        const val TICK_MS = 6_000L
        // 300 ticks at six seconds each is 1,800 s, the half hour of walking noted here, which is
        // one full round trip in tick.
        private const val WALK_TICKS = 300 // ≈ half an hour of walking

        private const val APPROVE_PROPOSAL_MS = 15_000L
        private const val APPROVE_LINK_MS = 9_000L
        private const val READ_MS = 9_000L
        private const val AUTO_APPLY_MS = 2_500L
        private const val SECOND_ACK_MS = 5_000L

        private const val KEY_LOGGED_IN = "loggedIn"
        private const val KEY_NAME = "name"
        private const val KEY_PHONE = "phone"
        private const val KEY_SCENARIO = "scenario"
        /** The world key the saved world was built for. */
        private const val KEY_EDITION = "edition"
        /** Version of the saved demo data; a mismatch is reported through [consumeDataVersionChange]. */
        private const val KEY_DATA_VERSION = "dataVersion"
    }

    // ---- helpers -------------------------------------------------------------

    private suspend fun <T> onSenior(
        seniorId: String,
        block: suspend (DemoSenior, GrantSet) -> ApiResult<T>,
    ): ApiResult<T> {
        // Checks run in a fixed order: delay, login (401), senior lookup (404), link status (403).
        // A logged-out caller therefore gets 401 even for an unknown senior id.
        latency()
        if (!_loggedIn.value) return fail(401, "unauthorized")
        return mutex.withLock {
            // withLock is inline, so these returns leave onSenior directly, and withLock's finally
            // still releases the mutex.
            val s = seniors.find { it.id == seniorId } ?: return fail(404, "not_found")
            if (s.link.status != LinkStatus.ACTIVE) return fail(403, "link_not_active")
            // The block runs with mutex held. Kotlin's Mutex is not reentrant, so a block that
            // called mutex.withLock again would suspend forever; work that needs the lock later is
            // launched as a separate coroutine instead.
            block(s, GrantSet(s.link.grants))
        }
    }
    /**
     * Geo.zoneOf receives the senior's current zones, so a zone edited or deleted through the zone
     * endpoints changes the reported name at once.
     */
    private fun zoneName(s: DemoSenior, fix: LocationFix?): String? =
        Geo.zoneOf(fix, s.zones)?.name
    /**
     * Builds the status the family sees, trimming each field to what the link's grants allow.
     * Location depends on the location mode, battery and health fields on STATUS_VIEW, the
     * medication summary on MEDS_VIEW, mood on MOOD_VIEW, and the open SOS on ALERTS_SOS.
     */
    private fun statusOf(s: DemoSenior): StatusSummary {
        val grants = GrantSet(s.link.grants)
        val mode = grants.locationMode()
        // triggerSos inserts at index 0 and allows only one unresolved incident at a time, so this
        // is the single open incident, if there is one.
        val openSos = s.sos.firstOrNull { it.status != SosStatus.RESOLVED }

        val location: LocationSummary? = when (mode) {
            LocationMode.OFF -> null
            LocationMode.LIVE -> LocationSummary(
                mode = mode,
                lastFix = s.lastFix,
                zoneName = zoneName(s, s.lastFix),
                sharingLive = true,
            )
            LocationMode.ASK -> LocationSummary(
                mode = mode,
                lastFix = s.lastFix,
                zoneName = zoneName(s, s.lastFix),
                sharingLive = false,
            )
            // In SOS_ONLY mode the last position is hidden; only an open incident's position is
            // shown, so with no open SOS both lastFix and zoneName are null.
            LocationMode.SOS_ONLY -> LocationSummary(
                mode = mode,
                lastFix = openSos?.location,
                zoneName = zoneName(s, openSos?.location),
                sharingLive = false,
            )
        }

        // Enforce per-scope privacy on the wire.
        val sees = { scope: Scope -> grants.isOn(scope) }

        // The date is taken in the senior's time zone, so near midnight it can differ from the
        // date on the viewer's device.
        val today = Instant.ofEpochMilli(now()).atZone(DemoWorldBuilder.SENIOR_ZONE).toLocalDate().toString()
        return StatusSummary(
            seniorId = s.id,
            generatedAt = now(),
            online = s.online,
            lastSeenAt = s.lastSeenAt,
            battery = if (sees(Scope.STATUS_VIEW)) s.battery else null,
            charging = if (sees(Scope.STATUS_VIEW)) s.charging else null,
            appVersion = if (sees(Scope.STATUS_VIEW)) "0.1.0" else null,
            setupHealth = if (sees(Scope.STATUS_VIEW)) s.setupHealth else null,
            medsToday = if (sees(Scope.MEDS_VIEW) && s.meds.total > 0) MedsToday(
                date = today,
                total = s.meds.total,
                taken = s.meds.taken,
                later = s.meds.later,
                unsure = s.meds.unsure,
                unlogged = s.meds.unlogged,
                upcoming = s.meds.upcoming,
                nextDueAt = s.meds.nextDueAt,
            ) else null,
            lastMood = if (sees(Scope.MOOD_VIEW)) s.mood else null,
            location = location,
            activeSos = if (sees(Scope.ALERTS_SOS)) {
                // An open SOS under the ALERTS_SOS grant is still reported when location is OFF,
                // but with its position removed.
                openSos?.let { if (mode == LocationMode.OFF) it.copy(location = null) else it }
            } else null,
            timeZone = DemoWorldBuilder.SENIOR_ZONE.id,
        )
    }
    /**
     * status is null for links that are not ACTIVE, so pending or revoked seniors show only
     * identity and link details.
     */
    private fun summaryOf(s: DemoSenior) = SeniorSummary(
        seniorId = s.id,
        displayName = s.displayName,
        addressAs = s.addressAs,
        accent = s.accent,
        waveSeed = s.waveSeed,
        link = s.link,
        status = if (s.link.status == LinkStatus.ACTIVE) statusOf(s) else null,
    )
    /**
     * Sends nothing for inactive links, matching summaryOf, so callers can call it after any
     * change without checking the link themselves.
     */
    internal fun pushStatus(s: DemoSenior) {
        if (s.link.status == LinkStatus.ACTIVE) {
            emit(s.id, RealtimePayload.StatusUpdated(statusOf(s)))
        }
    }
    // ---- realtime ------------------------------------------------------------

    override fun startRealtime() {
        // Starting again while the job is active does nothing; a cancelled or finished job is
        // replaced with a new one.
        if (tickJob?.isActive == true) return
        tickJob = scope.launch {
            // The 400 ms CONNECTING phase runs before connected is emitted, so collectors see the
            // state change first.
            _live.value = LiveState.CONNECTING
            delay(400)
            _live.value = LiveState.CONNECTED
            _connected.emit(Unit)
            while (isActive) {
                // Same six seconds as TICK_MS; while logged out the loop keeps running but skips
                // the world update, so walkTick does not advance.
                delay(6_000)
                if (!_loggedIn.value) continue
                // The tick mutates the shared world, so it takes the same lock as the API calls
                // and sim controls.
                mutex.withLock { tick() }
            }
        }
    }
    override fun stopRealtime() {
        // Cancelling stops the loop at its next delay; STOPPED is set even if no job was running.
        tickJob?.cancel(); tickJob = null
        _live.value = LiveState.STOPPED
    }

    /**
     * Answers at once, with no simulated delay and no login check, and tells the app to use OTP
     * sign-in.
     */
    override suspend fun appConfig(): ApiResult<AppConfig> =
        Success(
            AppConfig(
                serverTime = now(),
                familySignIn = FamilySignIn.OTP,
            )
        )
    // ── Auth ─────────────────────────────────
    override suspend fun requestOtp(phone: String): ApiResult<OtpRequested> {
        latency()
        // The normalized number has its first character replaced by +98; for example, a normalized
        // value of 09121234567 would become +989121234567, which equals KNOWN_PHONE.
        val normalized = Phones.normalizeIranMobile(phone) ?: return fail(400, "invalid_phone")
        return Success(
            OtpRequested(
                phone = "+98" + normalized.drop(1),
                expiresInSec = 300,
                resendInSec = 30,
                devCode = DEMO_CODE,
            )
        )
    }
    override suspend fun verifyOtp(request: OtpVerifyRequest): ApiResult<FamilyAuthResponse> {
        latency()
        val normalized = Phones.normalizeIranMobile(request.phone) ?: return fail(400, "invalid_phone")
        // The code is trimmed and its digits passed through PersianDigits.toLatin before the
        // comparison, so surrounding spaces do not cause a rejection.
        if (PersianDigits.toLatin(request.code.trim()) != DEMO_CODE) return fail(401, "otp_invalid")
        val e164 = "+98" + normalized.drop(1)
        // A number counts as known when it is KNOWN_PHONE or the phone saved by an earlier
        // sign-in, which decides both the name fallback and isNewUser.
        val knownBefore = e164 == KNOWN_PHONE || e164 == prefs.getString("phone", null)
        // A non-blank given name always wins. A known number without one falls back to the saved
        // name, then defaultMember; an unknown number without one gets 400 with a required error
        // on displayName.
        val name = request.displayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (knownBefore) prefs.getString("name", null) ?: defaultMember
            else return fail(400, "validation_failed", errors = listOf(FieldError("displayName", "required")))

        // user is replaced before buildWorld because the world is built for the current user's id
        // and name; the rebuild also drops all earlier world changes on each sign-in.
        mutex.withLock {
            user = FamilyUser(
                id = "usr_demo",
                phone = e164,
                displayName = name,
                createdAt = now() - if (knownBefore) 30L * 86_400_000 else 0,
            )
            prefs.edit().putString("phone", e164).putString("name", name).putBoolean("loggedIn", true).apply()
            seniors = buildWorld()
            _loggedIn.value = true
        }
        // isNewUser is the inverse of knownBefore, so signing in with KNOWN_PHONE never reports a
        // new user.
        return Success(FamilyAuthResponse(user = user, tokens = tokens(), isNewUser = !knownBefore))
    }
    /**
     * The access expiry is one hour (3,600,000 ms) after issue.
     */
    private fun tokens() = AuthTokens("demo-access", "demo-refresh", now() + 3_600_000)
    /**
     * Password endpoints answer 403 at once, with no delay, matching appConfig's OTP-only sign-in.
     */
    override suspend fun registerWithPassword(request: PasswordRegisterRequest) =
        fail(403, "password_disabled")
    override suspend fun loginWithPassword(request: PasswordLoginRequest) =
        fail(403, "password_disabled")
    override suspend fun changePassword(request: PasswordChangeRequest) =
        fail(403, "password_disabled")
    override suspend fun logout(): ApiResult<Unit> {
        // Only the flag is cleared; phone and name stay saved, so the next sign-in with the same
        // number counts as known.
        prefs.edit().putBoolean("loggedIn", false).apply()
        _loggedIn.value = false
        stopRealtime()
        return Success(Unit)
    }
    override suspend fun me(): ApiResult<FamilyUser> {
        latency()
        return if (_loggedIn.value) Success(user) else fail(401, "unauthorized")
    }
    /**
     * Only blank names are rejected. The new name is saved in prefs, and meActor picks it up on
     * later events.
     */
    override suspend fun updateMe(request: UpdateMeRequest): ApiResult<FamilyUser> {
        latency()
        val name = request.displayName.trim()
        if (name.isEmpty()) return fail(400, "validation_failed", errors = listOf(FieldError("displayName", "required")))
        user = user.copy(displayName = name)
        prefs.edit().putString("name", name).apply()
        return Success(user)
    }
    private fun tick() {
        // The counter advances before the senior check, so the walk phase keeps moving even while
        // the demo senior is missing or unlinked.
        walkTick++
        val s = seniors.firstOrNull { it.id == "sen_demo_maman" && it.link.status == LinkStatus.ACTIVE } ?: return
        // A slow back-and-forth walk along the mosque route, one round trip every 300 ticks.
        val phase = (walkTick % 300) / 300.0
        // phase runs 0 to just under 1 over 300 ticks, and f folds it into a triangle: walkTick 75
        // gives phase 0.25 and f 0.5, walkTick 150 gives f 1.0 at the route's end, walkTick 300
        // gives f 0 back at the start.
        val f = 1.0 - abs(2 * phase - 1.0) // 0 → 1 → 0
        // Seeding with walkTick makes the jitter repeat for the same tick number. The offsets stay
        // within ±0.000015 degrees, accuracy falls in 8 to 17 m, and speed is 1.1 m/s except
        // within 2% of either end of the route.
        val rng = Random(walkTick)
        val (baseLat, baseLng) = DemoRoutes.along(DemoRoutes.toMosque, f)
        val fix = LocationFix(
            lat = baseLat + (rng.nextDouble() - 0.5) * 0.00003,
            lon = baseLng + (rng.nextDouble() - 0.5) * 0.00003,
            accuracyM = 8f + rng.nextInt(10),
            at = now(),
            source = LocationSource.GPS,
            speedMps = if (f in 0.02..0.98) 1.1f else 0f,
        )
        // Zones are compared by id before and after the move; one step that leaves one zone and
        // enters another records the exit before the entry.
        val before = Geo.zoneOf(s.lastFix, s.zones)
        val after = Geo.zoneOf(fix, s.zones)
        s.lastFix = fix
        s.lastSeenAt = now()
        // Positions older than 24 hours are pruned on each tick, which bounds the trail that
        // locationHistory filters.
        s.trail.add(fix); s.trail.removeAll { it.at < now() - 24 * 3_600_000L }
        if (before?.id != after?.id) {
            before?.let { addEvent(s, Actor.SYSTEM, EventPayload.ZoneExited(it.id, it.name)) }
            after?.let { addEvent(s, Actor.SYSTEM, EventPayload.ZoneEntered(it.id, it.name)) }
        }
        // Slow battery drain while demo-live.
        if (walkTick % 20 == 0 && !s.charging) s.battery = (s.battery - 1).coerceAtLeast(5)
        // Every tick announces the new position. The battery step above runs on every 20th tick,
        // once per 120 s at six seconds a tick, and stops at 5. Status goes out on every third
        // tick, about every 18 s.
        emit(s.id, RealtimePayload.LocationUpdated(fix, LocationReason.LIVE))
        if (walkTick % 3 == 0) pushStatus(s)
    }

  override suspend fun seniors(): ApiResult<List<SeniorSummary>> {
    latency()
    if (!_loggedIn.value) return fail(401, "unauthorized")
    // Summaries are built under the lock so the tick cannot change a senior halfway through the
    // list.
    return mutex.withLock { ApiResult.Success(seniors.map { summaryOf(it) }) }
  }
  override suspend fun claimLink(request: LinkClaimRequest): ApiResult<Link> {
    latency()
    // Non-digits are dropped first, so "123-456" is checked as "123456".
    val code = request.code.filter { it.isDigit() }
    return mutex.withLock {
      when {
        // Checks run in this order: all zeros or a length other than six gives 404, "111111" gives
        // 410, and a senior with id sen_demo_new already in the list gives 409; any other six
        // digits link a newcomer.
        code == "000000" || code.length != 6 -> fail(404, "code_not_found")
        code == "111111" -> fail(410, "code_expired")
        seniors.any { it.id == "sen_demo_new" } -> fail(409, "already_linked")
        else -> {
          val fresh =
              DemoWorldBuilder(now(), user.id to user.displayName, edition)
                  .newcomer(relation = request.relationLabel, requested = request.requestedGrants)
          // The link is added while still pending; summaryOf then shows it without status until
          // approve runs.
          seniors.add(fresh)
          // The senior approves the pending link after a short delay.
          // A link withdrawn meanwhile is not approved: its senior has left the list.
          scope.launch {
            delay(9_000)
            // Runs outside the claim's lock, which has been released by then, and takes it again
            // before approving.
            mutex.withLock { if (fresh in seniors) approve(fresh) }
          }
          ApiResult.Success(fresh.link)
        }
      }
    }
  }
  /**
   * Expects mutex to be held by the caller, as in claimLink's delayed job and approvePendingLinks.
   * The link is updated first so addEvent checks the newly granted scopes when deciding whether to
   * announce the LinkChanged event.
   */
  private fun approve(s: DemoSenior) {
    if (s.link.status != LinkStatus.PENDING) return
    s.link = s.link.copy(status = LinkStatus.ACTIVE, grants = s.link.requestedGrants, updatedAt = now(), decidedAt = now())
    addEvent(s, seniorActor(s), EventPayload.LinkChanged(s.link.id, user.id, user.displayName, LinkStatus.ACTIVE, LinkChange.APPROVED))
    emit(s.id, RealtimePayload.LinkUpdated(s.link))
    pushStatus(s)
  }
  override suspend fun leaveLink(linkId: String): ApiResult<Unit> {
    latency()
    // Removes the senior holding the link, so claimLink's pending approval finds it gone and does
    // nothing.
    return mutex.withLock { seniors.firstOrNull { it.link.id == linkId }?.let { seniors.remove(it); ApiResult.Success(Unit) } ?: fail(404, "not_found") }
  }

    override suspend fun setupPacks(): ApiResult<List<SetupPackSummary>> {
        latency(); return mutex.withLock { ApiResult.Success(packs.toList()) }
    }
    override suspend fun createSetupPack(request: SetupPackRequest): ApiResult<SetupPackCreated> {
        // Field errors from the request are returned together in one 400 answer.
        latency(); val errs = request.fieldErrors()
        if (errs.isNotEmpty()) return fail(400, "validation_failed", errors = errs)
        // 8 random decimal digits
        val code = (1..8).joinToString("") { Random.nextInt(10).toString() }
        // The pack expires 24 × 3600 × 1000 = 86,400,000 ms after creation, and the link carries
        // the same code.
        val created = SetupPackCreated(nextId("pck"), code, now() + 24 * 3600 * 1000L, "aldebex://gift?code=$code")
        mutex.withLock {
            // Inserted at index 0 so setupPacks lists the newest pack first.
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
            // The heartbeat comes from a new DemoWorldBuilder built at the current time, not from
            // stored world state.
            ApiResult.Success(DeviceHealth(
                s.id, s.online, DemoWorldBuilder(now(), user.id to user.displayName, edition).heartbeat(s), s.lastSeenAt))
        }
    override suspend fun config(seniorId: String): ApiResult<SeniorConfigView> =
        onSenior(seniorId) { s, g ->
            val canEdit = g.editMode(Scope.CONTACTS_EDIT) != EditMode.OFF || g.editMode(Scope.REMINDERS_EDIT) != EditMode.OFF ||
                g.editMode(Scope.MEDS_EDIT) != EditMode.OFF; val canView = canEdit || g.isOn(Scope.MEDS_VIEW) ||
                g.editMode(Scope.BLUEPRINT_PROPOSE) != EditMode.OFF || g.editMode(Scope.MODULES_TOGGLE) != EditMode.OFF
            if (!canView) return@onSenior fail(403, "scope_denied", Scope.CONTACTS_EDIT)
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
            // statusOf gives a non-null location for every mode other than OFF, and OFF was
            // rejected just above, so the !! holds.
            ApiResult.Success(statusOf(s).location!!)
        }

    // ---- location ----

    override suspend fun locationHistory(
        seniorId: String,
        since: Long?,
        until: Long?,
    ): ApiResult<LocationHistory> = onSenior(seniorId) { s, g ->
        if (g.locationMode() != LocationMode.LIVE) return@onSenior fail(403, "location_not_shared")
        // Missing bounds default to the last 24 hours; both ends are inclusive, and only LIVE
        // sharing may read the trail.
        val from = since ?: (now() - 24 * 3600_000L)
        val to = until ?: now()
        ApiResult.Success(LocationHistory(s.trail.filter { it.at in from..to }, from, to))
    }
    // ---- geofence ----

    private fun zonesAllowed(g: GrantSet): Boolean =
        g.locationMode() == LocationMode.ASK || g.locationMode() == LocationMode.LIVE
    override suspend fun zones(seniorId: String): ApiResult<List<SafeZone>> =
        onSenior(seniorId) { s, g ->
            if (!zonesAllowed(g)) return@onSenior fail(403, "location_not_shared")
            ApiResult.Success(s.zones.toList())
        }
    override suspend fun createZone(seniorId: String, zone: SafeZoneUpsert): ApiResult<SafeZone> =
        onSenior(seniorId) { s, g ->
            if (!zonesAllowed(g)) return@onSenior fail(403, "location_not_shared")
            val errors = zone.fieldErrors()
            if (errors.isNotEmpty()) return@onSenior fail(400, "validation_failed", errors = errors)
            // The cap of 10 is checked only after the field checks pass, and answered as a
            // conflict. Updates never hit it because they leave the zone count unchanged.
            if (s.zones.size >= 10) return@onSenior fail(409, "conflict")
            // The name is trimmed, the id comes from the shared counter, and the current user is
            // recorded as creator.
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
        val errors = zone.fieldErrors()
        if (errors.isNotEmpty()) return@onSenior fail(400, "validation_failed", errors = errors)
        // Validation runs before the lookup, so an invalid body for an unknown zone gets 400
        // rather than 404.
        val i = s.zones.indexOfFirst { it.id == zoneId }.takeIf { it >= 0 }
            ?: return@onSenior fail(404, "not_found")
        // copy keeps id, seniorId, createdBy and createdAt; only the edited fields and updatedAt
        // change.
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
            // removeAll reports whether anything matched, giving 404 for an unknown zone id.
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
            .filter { g.seesEvents(it.category) && (categories.isEmpty() || it.category in categories) }
            .sortedByDescending { it.at }
        ApiResult.Success(offsetPage(all, cursor, limit))
    }
    // ---- commands ----

    override suspend fun sendCommand(seniorId: String, request: CreateCommandRequest): ApiResult<Command> =
        onSenior(seniorId) { s, g -> sendCommand(request, s, g) }

    // The simulated flow that answers a command with delays, status updates, and either a photo,
    // a location fix, or a decline.
    // Members used here that are declared elsewhere in the class:
    //   fun now(): Long
    //   fun nextId(prefix: String): String
    //   fun emit(seniorId: String, payload: RealtimePayload)
    //   private fun seniorActor(s: DemoSenior): Actor
    //   private fun homeFix(s: DemoSenior): LocationFix
    //   private suspend fun update(s: DemoSenior, commandId: String, change: (Command) -> Command)
    fun simulate(s: DemoSenior, cmd: Command, mode: LocationMode): Job = scope.launch {
        delay(1_200); update(s, cmd.id) { it.copy(state = CommandState.DELIVERED) }

        when (cmd.type) {
            CommandType.RING -> {
                delay(1_000); update(s, cmd.id) { it.copy(state = CommandState.AWAITING_SENIOR) }
                delay(7_000);
                update(s, cmd.id) {
                    it.copy(
                        state = CommandState.COMPLETED,
                        result = CommandResult.Ring(now(), 7_000)
                    )
                }
            }

            CommandType.REQUEST_PHOTO -> {
                delay(1_000); update(s, cmd.id) { it.copy(state = CommandState.AWAITING_SENIOR) }
                delay(7_000)
                // The counter is shared across seniors: answers 0 and 1 complete and answer 2
                // declines, then the pattern repeats every third request.
                val n = photoAnswers++
                val (outcome, text) =
                    if (n % 3 == 2) CommandState.DECLINED to "الان نه" else CommandState.COMPLETED to null
                if (outcome == CommandState.COMPLETED) {
                    val mediaId = nextId("med_demo_checkin")
                    // The photo entry is added under the lock and before the command completes, so
                    // a client reacting to the completion already finds it in media().
                    mutex.withLock {
                        s.media.add(
                            0, MediaMeta(
                                mediaId,
                                s.id,
                                MediaKind.PHOTO,
                                MediaPurpose.PHOTO_CHECKIN,
                                "image/jpeg",
                                150_000,
                                seniorActor(s),
                                now(),
                                cmd.id,
                                900,
                                1200
                            )
                        )
                    }
                    update(s, cmd.id) {
                        it.copy(
                            state = CommandState.COMPLETED,
                            result = CommandResult.Photo(mediaId)
                        )
                    }
                } else {
                    update(s, cmd.id) { it.copy(state = CommandState.DECLINED, reason = text) }
                }
            }

            CommandType.REQUEST_LOCATION -> {
                if (mode == LocationMode.LIVE) {
                    // live mode answers with the last known fix without asking the senior
                    delay(800);
                    update(s, cmd.id) {
                        it.copy(
                            state = CommandState.COMPLETED,
                            result = CommandResult.Location(s.lastFix ?: homeFix(s))
                        )
                    }
                } else {
                    delay(800); update(s, cmd.id) { it.copy(state = CommandState.AWAITING_SENIOR) }
                    delay(7_000)
                    // Even counts answer and odd counts decline, so every second request in
                    // non-live mode is declined.
                    val n = whereAnswers++
                    if (n % 2 == 1) {
                        update(
                            s,
                            cmd.id
                        ) { it.copy(state = CommandState.DECLINED, note = "این بار نه") }
                    } else {
                        // The answer is a network-sourced position within ±0.0004 degrees of home,
                        // with a fixed 25 m accuracy.
                        val fix = LocationFix(
                            s.home.first + Random.nextDouble(-0.0004, 0.0004),
                            s.home.second + Random.nextDouble(-0.0004, 0.0004),
                            25f,
                            now(),
                            LocationSource.NETWORK
                        )
                        // Stored as lastFix before announcing, so statusOf and later LIVE-mode
                        // requests return this position.
                        mutex.withLock { s.lastFix = fix }
                        emit(s.id, RealtimePayload.LocationUpdated(fix, LocationReason.COMMAND))
                        update(
                            s,
                            cmd.id
                        ) { it.copy(state = CommandState.COMPLETED, result = CommandResult.Location(fix)) }
                    }
                }
            }
        }
    }

    // ============================================================ helpers
    private fun homeFix(s: DemoSenior): LocationFix {
        // Uses the home coordinates with a fixed 20 m accuracy, stamped with the current time.
        val (lat, lng) = s.home
        return LocationFix(lat, lng, 20f, now(), LocationSource.GPS)
    }
    /**
     * Does nothing when the command is gone or already final, so a later step cannot overwrite a
     * finished or cancelled result. Only a change that reaches a final state records a
     * CommandFinished event, moves lastSeenAt and pushes status.
     */
    private suspend fun update(s: DemoSenior, commandId: String, change: (Command) -> Command) {
        mutex.withLock {
            val idx = s.commands.indexOfFirst { it.id == commandId }
            if (idx < 0) return
            val cmd = s.commands[idx]
            if (cmd.state.isFinal) return
            // updatedAt is set after the change lambda, so the lambda cannot choose its own
            // timestamp.
            val updated = change(cmd).copy(updatedAt = now())
            s.commands[idx] = updated
            emit(s.id, RealtimePayload.CommandUpdated(updated))
            if (updated.state.isFinal) {
                addEvent(s, seniorActor(s), EventPayload.CommandFinished(
                    updated.id, updated.type, updated.state, updated.issuedByName, updated.issuedBy,
                ))
                s.lastSeenAt = now(); pushStatus(s)
            }
        }
    }
    // ============================================================ commands & proposals
    override suspend fun command(seniorId: String, commandId: String): ApiResult<Command> = onSenior(seniorId) { s, _ ->
        s.commands.firstOrNull { it.id == commandId && it.issuedBy == user.id }
            ?.let { ApiResult.Success(it) } ?: fail(404, "not_found")
    }
    /**
     * Only commands issued by the current user are listed, matching command() and cancelCommand,
     * which answer 404 for anyone else's.
     */
    override suspend fun commands(seniorId: String, cursor: String?, limit: Int?): ApiResult<Page<Command>> =
        onSenior(seniorId) { s, _ -> ApiResult.Success(offsetPage(s.commands.filter { it.issuedBy == user.id }, cursor, limit)) }
    override suspend fun cancelCommand(seniorId: String, commandId: String): ApiResult<Command> = onSenior(seniorId) { s, _ ->
        val idx = s.commands.indexOfFirst { it.id == commandId && it.issuedBy == user.id }
        if (idx < 0) return@onSenior fail(404, "not_found")
        // A command that is already final cannot be cancelled; the cancelled state is stored with
        // no realtime message from here.
        if (s.commands[idx].state.isFinal) return@onSenior fail(409, "invalid_state")
        s.commands[idx] = s.commands[idx].copy(state = CommandState.CANCELLED, updatedAt = now())
        ApiResult.Success(s.commands[idx])
    }
    override suspend fun propose(seniorId: String, request: CreateProposalRequest): ApiResult<Proposal> =
        onSenior(seniorId) { s, g -> proposeChanges(request, s, g) }
    /** Lists the current user's proposals, optionally only those with the given status. */
    override suspend fun proposals(seniorId: String, status: ProposalStatus?): ApiResult<List<Proposal>> = onSenior(seniorId) { s, _ ->
        ApiResult.Success(s.proposals.filter { it.createdBy == user.id && (status == null || it.status == status) })
    }
    /** Applies a pending proposal to the senior's config and records whether it was applied or failed. */
    fun decide(s: DemoSenior, proposalId: String) {
            val idx = s.proposals.indexOfFirst { it.id == proposalId }
            if (idx < 0 || s.proposals[idx].status != ProposalStatus.PENDING) return
            val proposal = s.proposals[idx]
            val author = BlueprintAuthor(BlueprintAuthorKind.FAMILY, user.id, user.displayName)
            val result = ConfigApplier.apply(s.config, proposal.changes, author, now())
            val decided = when (result) {
                is ConfigApplyResult.Applied -> {
                    // The version rises by one from the version before the change, so config
                    // version 4 becomes 5 and appliedVersion records 5.
                    s.config = result.config.copy(version = s.config.version + 1, updatedAt = now())
                    emit(s.id, RealtimePayload.ConfigUpdated(s.config.version))
                    proposal.copy(status = ProposalStatus.APPLIED, appliedVersion = s.config.version, updatedAt = now(), decidedAt = now())
                }
                is ConfigApplyResult.Rejected -> proposal.copy(
                    status = ProposalStatus.FAILED, updatedAt = now(), decidedAt = now(), decisionReason = result.violations.firstOrNull()?.message,
                )
            }
            s.proposals[idx] = decided
            emit(s.id, RealtimePayload.ProposalUpdated(decided))
            // Events are prepended, so for an applied proposal the ConfigChanged event ends up
            // above ProposalDecided in the feed.
            addEvent(s, seniorActor(s), EventPayload.ProposalDecided(
                decided.id, decided.status, decided.createdByName, decided.createdBy))
            if (decided.status == ProposalStatus.APPLIED) {
                addEvent(s, seniorActor(s), EventPayload.ConfigChanged(s.config.version, s.config.blueprint.version))
            }
    }

    // -- İlan teklifleri ----------------------------------------------------------

    override suspend fun cancelProposal(seniorId: String, proposalId: String): ApiResult<Proposal> =
        onSenior(seniorId) { s, _ ->
            val i = s.proposals.indexOfFirst { it.id == proposalId && it.createdBy == user.id }
            if (i < 0) return@onSenior fail(404, "not_found")
            // Final proposals, whether applied, failed or cancelled, answer 409 already_decided;
            // only the creator's own proposals are found at all.
            if (s.proposals[i].status.isFinal) return@onSenior fail(409, "already_decided")
            s.proposals[i] = s.proposals[i].copy(status = ProposalStatus.CANCELLED, decidedAt = now(), updatedAt = now())
            addEvent(s, meActor(), EventPayload.ProposalDecided(proposalId, ProposalStatus.CANCELLED, user.displayName, user.id))
            ApiResult.Success(s.proposals[i])
        }
    // -- Mesajlaşma -------------------------------------------------------------

    override suspend fun sendMessage(
        seniorId: String,
        request: SendMessageRequest,
    ): ApiResult<FamilyMessage> = onSenior(seniorId) { s, g ->
        if (!g.isOn(Scope.ALBUM_SEND)) return@onSenior fail(403, "scope_denied", Scope.ALBUM_SEND)
        when (request.kind) {
            MessageKind.TEXT -> {
                val text = request.text
                // Text must be non-blank and at most 500 characters; other kinds need a mediaId
                // that is either an upload held in memory or one of this senior's media items.
                if (text.isNullOrBlank() || text.length > 500) return@onSenior fail(400, "validation_failed")
            }
            else -> {
                val mediaId = request.mediaId
                if (mediaId == null || !(uploads.containsKey(mediaId) || s.media.any { it.id == mediaId })) {
                    return@onSenior fail(400, "validation_failed")
                }
            }
        }
        val m = FamilyMessage(
            id = nextId("msg"), seniorId = s.id, direction = MessageDirection.TO_SENIOR,
            kind = request.kind, fromId = user.id, fromName = user.displayName,
            text = request.text, mediaId = request.mediaId, durationMs = request.durationMs,
            createdAt = now(),
        )
        // Stored newest first and recorded as a feed event before the follow-up is launched.
        s.messages.add(0, m)
        addEvent(s, meActor(), EventPayload.MessageSent(m.id, m.kind, m.direction, user.displayName))
        // Launched rather than called, so it runs after onSenior has released the lock.
        scope.launch { sendMessageLocked(s, m) }
        ApiResult.Success(m)
    }
    override suspend fun messages(
        seniorId: String,
        cursor: String?,
        limit: Int?,
    ): ApiResult<Page<FamilyMessage>> = onSenior(seniorId) { s, _ ->
        ApiResult.Success(offsetPage(s.messages.toList(), cursor, limit))
    }
    // -- Medya ----------------------------------------------------------------------

    override suspend fun media(
        seniorId: String,
        purpose: MediaPurpose?,
        cursor: String?,
        limit: Int?,
    ): ApiResult<Page<MediaMeta>> = onSenior(seniorId) { s, _ ->
        val items = s.media.filter { purpose == null || it.purpose == purpose }
        ApiResult.Success(offsetPage(items, cursor, limit))
    }
    override suspend fun upload(
        meta: MediaUploadMeta,
        bytes: ByteArray,
        fileName: String,
    ): ApiResult<MediaMeta> {
        // A missing seniorId fails at once, before any simulated delay, since the delay lives in
        // onSenior.
        val seniorId = meta.seniorId ?: return fail(400, "validation_failed")
        return onSenior(seniorId) { s, g -> uploadMedia(meta, bytes, s, g) }
    }
    override suspend fun download(mediaId: String): ApiResult<ByteArray> {
        latency()
        // Uploaded bytes come first, then cached generated bytes, and demoMediaBytes only runs when
        // both miss.
        uploads[mediaId]?.let { return ApiResult.Success(it) }
        generated[mediaId]?.let { return ApiResult.Success(it) }
        // İlk istekte üretilir, önbelleklenir.
        val bytes = withContext(Dispatchers.Default) { demoMediaBytes(mediaId) }
            ?: return fail(404, "not_found")
        generated[mediaId] = bytes
        return ApiResult.Success(bytes)
    }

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
        ApiResult.Success(offsetPage(s.sos.map { shown(it) }, cursor, limit))
    }
    override suspend fun ackSos(seniorId: String, sosId: String, request: AckSosRequest): ApiResult<SosEvent> = onSenior(seniorId) { s, g ->
        if (!g.isOn(Scope.ALERTS_SOS)) return@onSenior fail(403, "scope_denied", Scope.ALERTS_SOS)
        val idx = s.sos.indexOfFirst { it.id == sosId }
        if (idx < 0) return@onSenior fail(404, "not_found")
        val sos = s.sos[idx]
        if (sos.status == SosStatus.RESOLVED) return@onSenior fail(409, "invalid_state")
        // A missing message gets a fixed default note.
        val note = request.message ?: "دارم میام"
        // A repeat acknowledgement by the same user leaves the incident unchanged, but the event,
        // realtime update, status push and delayed follow-up below still run.
        val alreadyMine = sos.acks.any { it.memberId == user.id }
        val updated = if (alreadyMine) sos else sos.copy(status = SosStatus.ACKNOWLEDGED,
            acks = sos.acks + SosAck(user.id, user.displayName, now(), note))
        s.sos[idx] = updated
        addEvent(s, meActor(), EventPayload.SosAcked(sosId, user.id, user.displayName, note))
        emit(s.id, RealtimePayload.SosUpdated(updated))
        pushStatus(s)
        // Launched so the follow-up runs outside the lock held by onSenior.
        scope.launch { ackSosAfterDelay(s, sosId) }
        ApiResult.Success(updated)
    }
    override suspend fun resolveSos(seniorId: String, sosId: String, request: ResolveSosRequest): ApiResult<SosEvent> = onSenior(seniorId) { s, g ->
        if (!g.isOn(Scope.ALERTS_SOS)) return@onSenior fail(403, "scope_denied", Scope.ALERTS_SOS)
        val idx = s.sos.indexOfFirst { it.id == sosId }
        if (idx < 0) return@onSenior fail(404, "not_found")
        val sos = s.sos[idx]
        // Only a member who has already acknowledged may resolve: an incident with no
        // acknowledgement from the current user answers 409 until ackSos succeeds.
        if (sos.status == SosStatus.RESOLVED || sos.acks.none { it.memberId == user.id }) return@onSenior fail(409, "invalid_state")
        val updated = sos.copy(status = SosStatus.RESOLVED, resolvedAt = now(), resolvedBy = meActor(),
            outcome = request.outcome, note = request.note)
        s.sos[idx] = updated; addEvent(s, meActor(), EventPayload.SosResolved(sosId, request.outcome, user.displayName)); emit(s.id, RealtimePayload.SosUpdated(updated)); pushStatus(s)
        ApiResult.Success(updated)
    }
    // --- Demo-only scenario control -----------------------------------

    override fun reset(scenario: DemoScenario) {
        // The scenario is saved first, so buildWorld, which reads it from prefs, builds the new
        // one.
        prefs.edit { putString(KEY_SCENARIO, scenario.name) }
        // The rebuild runs later under the lock, so an API call already holding it finishes on the
        // old world.
        scope.launch { mutex.withLock { seniors = buildWorld() } }
    }
    /** Snapshot of a senior's location trail, or an empty list if the senior is unknown. */
    internal suspend fun trailOf(seniorId: String): List<LocationFix> = mutex.withLock { seniors.firstOrNull { it.id == seniorId }?.trail?.toList().orEmpty() }

    // The sim controls mutate the seniors under the same single mutex.
    private fun firstWith(scope: Scope): DemoSenior? =
        seniors.firstOrNull { it.link.status == LinkStatus.ACTIVE && GrantSet(it.link.grants).isOn(scope) }
    // ── sim controls ────────────────────────────────────

    override fun triggerSos() {
        scope.launch {
            mutex.withLock {
                val senior = firstWith(Scope.ALERTS_SOS) ?: return@launch
                // Only one unresolved incident is allowed per senior, which keeps openSos in
                // statusOf unambiguous.
                if (senior.sos.any { it.status != SosStatus.RESOLVED }) return@launch
                // Index 0 keeps the newest event first. The fix falls back to the home fix when
                // there is no last fix, which is why the raised event always reports hasLocation =
                // true.
                senior.sos.add(
                    0,
                    SosEvent(
                        id = nextId("sos"),
                        raisedAt = now(),
                        trigger = SosTrigger.BUTTON,
                        location = (senior.lastFix ?: homeFix(senior)).copy(at = now()),
                        seniorId = senior.id,
                        status = SosStatus.ACTIVE,
                        clientId = nextId("client"),
                    ),
                )
                // Raising an alert counts as the senior being seen now.
                senior.lastSeenAt = now()
                addEvent(
                    senior,
                    seniorActor(senior),
                    EventPayload.SosRaised(senior.sos.first().id, SosTrigger.BUTTON, hasLocation = true),
                )
                // Realtime is gated too: when location is off, the alert still
                // lands but without the drop-pin.
                val mode = GrantSet(senior.link.grants).locationMode()
                val alertEvent = senior.sos.first()
                emit(
                    senior.id,
                    RealtimePayload.SosAlert(
                        if (mode == LocationMode.OFF) alertEvent.copy(location = null) else alertEvent,
                    ),
                )
                pushStatus(senior)
            }
        }
    }
    override fun simulateZoneExit() {
        scope.launch {
            mutex.withLock {
                // Targets sen_demo_maman directly, whatever its link status. The event does not
                // move the senior, and addEvent announces it only if the link's grants allow.
                val senior = seniors.firstOrNull { it.id == "sen_demo_maman" } ?: return@launch
                val zone = senior.zones.firstOrNull() ?: return@launch
                addEvent(senior, Actor.SYSTEM, EventPayload.ZoneExited(zone.id, zone.name))
            }
        }
    }
    override fun simulateLowBattery() {
        scope.launch {
            mutex.withLock {
                val senior = firstWith(Scope.STATUS_VIEW) ?: return@launch
                // Fixed at 14, and not marked as charging, so the walk tick keeps draining from
                // there by one every 20 ticks.
                senior.battery = 14
                addEvent(senior, Actor.SYSTEM, EventPayload.BatteryLow(14))
                pushStatus(senior)
            }
        }
    }
    override fun simulateMissedDose() {
        scope.launch {
            mutex.withLock {
                val senior = firstWith(Scope.MEDS_VIEW) ?: return@launch
                // Needs at least one configured medication; the first one is reported as missed.
                val morning = senior.config.medications.firstOrNull() ?: return@launch
                // upcoming is clamped at zero, so a summary with 0 upcoming keeps 0 while unlogged
                // still rises by one.
                senior.meds = senior.meds.copy(
                    unlogged = senior.meds.unlogged + 1,
                    upcoming = (senior.meds.upcoming - 1).coerceAtLeast(0),
                )
                addEvent(
                    senior,
                    Actor.SYSTEM,
                    EventPayload.DoseLogged(
                        nextId("dl"),
                        morning.id,
                        morning.name,
                        now() - 30 * 60_000L, // 30 min ago
                        DoseState.UNLOGGED,
                    ),
                )
                pushStatus(senior)
            }
        }
    }
    /** Approves every senior link that is still pending. */
    override fun approvePendingLinks() {
        scope.launch {
            mutex.withLock {
                // filter copies the pending seniors first, so approve changing links does not
                // disturb the iteration.
                seniors.filter { it.link.status == LinkStatus.PENDING }.forEach { approve(it) }
            }
        }
    }
}
