package app.aldebex.family.demo

import android.content.Context
import app.aldebex.engine.text.PersianDigits
import app.aldebex.family.core.Geo
import app.aldebex.family.core.Phones
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.model.Actor
import app.aldebex.model.AppConfig
import app.aldebex.model.AuthTokens
import app.aldebex.model.EventPayload
import app.aldebex.model.FamilyAuthResponse
import app.aldebex.model.FamilyUser
import app.aldebex.model.FieldError
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationReason
import app.aldebex.model.LocationSource
import app.aldebex.model.OtpRequested
import app.aldebex.model.OtpVerifyRequest
import app.aldebex.model.PasswordChangeRequest
import app.aldebex.model.PasswordLoginRequest
import app.aldebex.model.PasswordRegisterRequest
import app.aldebex.model.RealtimePayload
import app.aldebex.model.UpdateMeRequest
import app.aldebex.network.ApiResult
import app.aldebex.network.ApiResult.Success
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs
import kotlin.random.Random

class DemoFamilyBackend(context: Context) : FamilyBackend, DemoControls {

    private val prefs = context.getSharedPreferences("aldebex_family_demo", Context.MODE_PRIVATE)
    private val defaultMember: String = "پسر"
    private val mutex = Mutex()

    private var user: FamilyUser = FamilyUser(
        id = "usr_demo",
        phoneE164 = prefs.getString("phone", null) ?: DEMO_USER_PHONE,
        displayName = prefs.getString("name", null) ?: defaultMember,
        createdAt = now(),
    )
    private var seniors: List<DemoSenior> = buildWorld()

    private val _loggedIn = MutableStateFlow(prefs.getBoolean("loggedIn", false))

    override suspend fun appConfig(): ApiResult<AppConfig> =
        Success(
            AppConfig(
                serverTime = now(),
                passwordAuthEnabled = true,
            )
        )

    // ── Auth ─────────────────────────────────
    override suspend fun requestOtp(phone: String): ApiResult<OtpRequested> {
        latency()
        val normalized = Phones.normalizeIranMobile(phone) ?: return fail(400, "invalid_phone")
        return Success(
            OtpRequested(
                phoneE164 = "+98" + normalized.drop(1),
                expiresInSec = 300,
                resendAfterSec = 30,
                demoCode = DEMO_PIN,
            )
        )
    }

    override suspend fun verifyOtp(request: OtpVerifyRequest): ApiResult<FamilyAuthResponse> {
        latency()
        val normalized = Phones.normalizeIranMobile(request.phone) ?: return fail(400, "invalid_phone")
        if (PersianDigits.toLatin(request.code.trim()) != DEMO_PIN) return fail(401, "otp_invalid")
        val e164 = "+98" + normalized.drop(1)
        // A number counts as known if it is the demo phone or the last phone saved. Any other
        // number must send a non-blank display name.
        val knownBefore = e164 == DEMO_USER_PHONE || e164 == prefs.getString("phone", null)
        val name = request.displayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (knownBefore) prefs.getString("name", null) ?: defaultMember
            else return fail(400, "validation_failed", errors = listOf(FieldError("displayName", "required")))

        mutex.withLock {
            user = FamilyUser(
                id = "usr_demo",
                phoneE164 = e164,
                displayName = name,
                createdAt = now() - if (knownBefore) 30L * 86_400_000 else 0,
            )
            prefs.edit().putString("phone", e164).putString("name", name).putBoolean("loggedIn", true).apply()
            // Each sign-in rebuilds the simulated seniors, discarding earlier walk and event
            // state.
            seniors = buildWorld()
            _loggedIn.value = true
        }
        return Success(FamilyAuthResponse(user = user, tokens = tokens(), isNewUser = !knownBefore))
    }

    /**
     * Tokens expire one hour (3,600,000 ms) after issue.
     */
    private fun tokens() = AuthTokens("demo-access", "demo-refresh", now() + 3_600_000)

    override suspend fun registerWithPassword(request: PasswordRegisterRequest) =
        fail<FamilyAuthResponse>(403, "password_disabled")
    override suspend fun loginWithPassword(request: PasswordLoginRequest) =
        fail<FamilyAuthResponse>(403, "password_disabled")
    override suspend fun changePassword(request: PasswordChangeRequest) =
        fail<Unit>(403, "password_disabled")

    /**
     * Phone and name stay saved, so signing in again with the same number counts as a returning
     * user.
     */
    override suspend fun logout(): ApiResult<Unit> {
        prefs.edit().putBoolean("loggedIn", false).apply()
        _loggedIn.value = false
        stopRealtime()
        return Success(Unit)
    }

    override suspend fun me(): ApiResult<FamilyUser> {
        latency()
        return if (_loggedIn.value) Success(user) else fail(401, "unauthorized")
    }

    override suspend fun updateMe(request: UpdateMeRequest): ApiResult<FamilyUser> {
        latency()
        val name = request.displayName.trim()
        if (name.isEmpty()) return fail(400, "validation_failed", errors = listOf(FieldError("displayName", "required")))
        user = user.copy(displayName = name)
        prefs.edit().putString("name", name).apply()
        return Success(user)
    }

    // ── Live simulation: drive demo walks along routes ───────────────────
    private var walkTick = 0
    /**
     * walkTick advances even when the senior is missing or not active, so the walk resumes
     * mid-cycle rather than from the start.
     */
    private fun tick() {
        walkTick++
        val s = seniors.firstOrNull { it.id == "sen_demo_maman" && it.link.status == LinkStatus.ACTIVE } ?: return
        // A slow back-and-forth walk along the mosque route, one round trip every 300 ticks.
        val phase = (walkTick % 300) / 300.0
        // Triangle wave over the 300-tick cycle: tick 75 gives phase 0.25 and f 0.5, tick 150
        // gives f 1.0 at the far end, and tick 300 wraps back to 0.
        val f = 1.0 - abs(2 * phase - 1.0) // 0 → 1 → 0
        // Seeding with the tick count makes the jitter for a given tick the same on every run.
        val rng = Random(walkTick)
        val (baseLat, baseLng) = DemoRoutes.along(DemoRoutes.toMosque, f)
        val fix = LocationFix(
            lat = baseLat + (rng.nextDouble() - 0.5) * 0.00003,
            lng = baseLng + (rng.nextDouble() - 0.5) * 0.00003,
            accuracyM = 8f + rng.nextInt(10),
            at = now(),
            source = LocationSource.GPS,
            speedMps = if (f in 0.02..0.98) 1.1f else 0f,
        )
        // Both zones must be read before lastFix is overwritten, or before and after would always
        // match and no zone events would fire.
        val before = Geo.zoneOf(s.lastFix, s.zones)
        val after = Geo.zoneOf(fix, s.zones)
        s.lastFix = fix
        s.lastSeenAt = now()
        // The trail keeps only fixes from the last 24 hours.
        s.trail.add(fix); s.trail.removeAll { it.at < now() - 24 * 3_600_000L }
        // On a direct move between zones, the exit event is always added before the enter event.
        if (before?.id != after?.id) {
            before?.let { addEvent(s, Actor.SYSTEM, EventPayload.ZoneExited(it.id, it.name)) }
            after?.let { addEvent(s, Actor.SYSTEM, EventPayload.ZoneEntered(it.id, it.name)) }
        }
        // Slow battery drain while demo-live.
        if (walkTick % 20 == 0 && !s.charging) s.battery = (s.battery - 1).coerceAtLeast(5)
        emit(s.id, RealtimePayload.LocationUpdated(fix, LocationReason.LIVE))
        if (walkTick % 3 == 0) pushStatus(s)
    }

    companion object {
        const val DEMO_PIN: String = "123456"
        const val DEMO_USER_PHONE: String = "+989121234567"
    }
}
