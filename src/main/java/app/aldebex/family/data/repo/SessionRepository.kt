package app.aldebex.family.data.repo

import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.cache.FamilyCache
import app.aldebex.family.data.settings.SettingsStore
import app.aldebex.family.data.settings.SyncMarkers
import app.aldebex.model.FamilyAuthResponse
import app.aldebex.model.FamilySignIn
import app.aldebex.model.FamilyUser
import app.aldebex.model.OtpRequested
import app.aldebex.model.OtpVerifyRequest
import app.aldebex.model.PasswordChangeRequest
import app.aldebex.model.PasswordLoginRequest
import app.aldebex.model.PasswordRegisterRequest
import app.aldebex.model.UpdateMeRequest
import app.aldebex.network.ApiResult

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * The signed-in account and the app-wide feature switches the server reports.
 */
class SessionRepository(
    private val backend: FamilyBackend,
    private val cache: FamilyCache,
    private val settings: SettingsStore,
) {
    val loggedIn: Flow<Boolean> = backend.loggedIn.distinctUntilChanged()

    /** Fires when the backend reports the session as expired. */
    val sessionExpired: Flow<Unit> = backend.sessionExpired

    /**
     * Only changes to this field emit, not updates to other settings.
     */
    val user: Flow<FamilyUser?> = settings.settings.map { it.user }.distinctUntilChanged()
    val signIn: Flow<FamilySignIn?> = settings.settings.map { it.signIn }.distinctUntilChanged()

    /** Whether the backend has switched text SOS on, as last stored. */
    val sosTexts: Flow<Boolean?> = settings.settings.map { it.sosTexts }.distinctUntilChanged()

    /** Whether the backend has switched the SOS button on; false when unknown. */
    val sosButton: Flow<Boolean> = settings.settings.map { it.sosButton == true }.distinctUntilChanged()

    /**
     * Fetches the app config, remembers its sign-in method and stores the
     * [sosTexts]/[sosButton] switches when they changed. Returns the sign-in
     * method, or the backend's failure unchanged.
     */
    suspend fun signInMethod(): ApiResult<FamilySignIn> {
        // On a failure or network error nothing is stored, and the earlier switches and sign-in
        // method stay as they were.
        val config = when (val r = backend.appConfig()) {
            is ApiResult.Success -> r.value
            is ApiResult.Failure -> return r
            is ApiResult.NetworkError -> return r
        }
        // The sign-in method is stored before the switches, so it is kept even if the later switch
        // update fails.
        remember(config.familySignIn)
        // A missing key, or any value other than true, counts as switched off.
        val sosText = config.features["sosTexts"] == true
        val sosButton = config.features["sosButton"] == true
        val current = settings.current()
        // A stored null sosTexts never equals a Boolean, so the first successful fetch always
        // writes. After that, the settings are written only when a switch actually changed.
        if (current.sosTexts != sosText || current.sosButton != sosButton) {
            settings.update {
                it.copy(
                    sosTexts = sosText,
                    sosButton = sosButton,
                )
            }
        }
        return ApiResult.Success(config.familySignIn)
    }

    /**
     * Refreshes the switches through [signInMethod]; its result is dropped.
     */
    suspend fun refreshSwitches() {
        // On failure the stored switches keep their last values.
        signInMethod()
    }

    /**
     * Stores the sign-in method unless it is already stored.
     */
    suspend fun remember(method: FamilySignIn) {
        // Skipping an equal value avoids a write and a needless settings emission.
        if (settings.current().signIn != method) settings.update { it.copy(signIn = method) }
    }

    // Verify, register and login run to their end even when their caller is cancelled: storing
    // the tokens signs the app in, which leaves the sign-in screens and cancels their view
    // models, and the user that follows must still be stored.

    // ─── OTP sign-in ───────────────────────────────────────────────────────────

    suspend fun requestOtp(phone: String): ApiResult<OtpRequested> =
        backend.requestOtp(phone)

    /**
     * Verifies the code; a blank [displayName] is sent as null. On success the
     * user is stored with OTP as the sign-in method.
     */
    suspend fun verify(phone: String, code: String, displayName: String?): ApiResult<FamilyAuthResponse> {
        // A name of "  " is sent as null, and " Ann " is sent as "Ann".
        val sent = displayName?.trim()?.takeIf { it.isNotEmpty() }
        return withContext(NonCancellable) {
            backend.verifyOtp(OtpVerifyRequest(phone, code, sent)).also { result ->
                if (result is ApiResult.Success) {
                    // The user is stored only on success; a failed attempt leaves any stored user
                    // in place.
                    settings.update { it.copy(user = result.value.user, signIn = FamilySignIn.OTP) }
                }
            }
        }
    }

    // ─── Password sign-in ──────────────────────────────────────────────────────

    /** Sign-up with a password; the name is trimmed. */
    suspend fun register(displayName: String, phone: String, password: String): ApiResult<FamilyAuthResponse> =
        withContext(NonCancellable) {
            backend.registerWithPassword(
                PasswordRegisterRequest(phone = phone, password = password, displayName = displayName.trim()),
            ).also { result ->
                if (result is ApiResult.Success) {
                    settings.update { it.copy(user = result.value.user, signIn = FamilySignIn.PASSWORD) }
                }
            }
        }

    /** Sign-in with phone number and password. */
    suspend fun login(phone: String, password: String): ApiResult<FamilyAuthResponse> =
        withContext(NonCancellable) {
            backend.loginWithPassword(PasswordLoginRequest(phone = phone, password = password))
                .also { result ->
                    if (result is ApiResult.Success) {
                        settings.update { it.copy(user = result.value.user, signIn = FamilySignIn.PASSWORD) }
                    }
                }
        }

    /** Changes the password of the signed-in account. */
    suspend fun changePassword(current: String, newPassword: String): ApiResult<Unit> =
        backend.changePassword(PasswordChangeRequest(currentPassword = current, newPassword = newPassword))

    /** Reloads the profile and stores it. */
    suspend fun refreshMe(): ApiResult<FamilyUser> =
        backend.me().also { result ->
            if (result is ApiResult.Success) settings.update { it.copy(user = result.value) }
        }

    /** Renames the account; the name is trimmed. */
    suspend fun rename(name: String): ApiResult<FamilyUser> =
        backend.updateMe(UpdateMeRequest(displayName = name.trim())).also { result ->
            if (result is ApiResult.Success) settings.update { it.copy(user = result.value) }
        }

    /** At start: with a stored session, reloads the profile so the stored user is current. */
    suspend fun restore() {
        if (loggedIn.first()) refreshMe()
    }

    /** Signs out from the server, then clears local data. */
    suspend fun logout() {
        // The result of the server logout is ignored, so local data is cleared even when the
        // server call fails.
        backend.logout()
        clearLocal()
    }

    /**
     * Drops every local copy of account data: the cache, the account fields of
     * the settings and the sync markers. The sign-in method is kept.
     */
    suspend fun clearLocal() {
        cache.clearAll()
        // signIn, sosTexts and sosButton are not touched here, so they survive a logout.
        settings.update {
            it.copy(
                selectedSeniorId = null,
                seniorPhones = emptyMap(),
                user = null,
                hiddenLinks = emptySet(),
            )
        }
        settings.updateMarkers { SyncMarkers() }
    }
}
