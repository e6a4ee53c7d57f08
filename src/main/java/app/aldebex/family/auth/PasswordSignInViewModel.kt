/*
 * Drives the password sign-in screen. Input handlers update a single StateFlow of
 * PasswordSignInState. submit validates the phone and password, sets loading and launches the
 * login call in viewModelScope. The typed phone is mirrored into SavedStateHandle so it survives
 * state restoration, while the password is kept only in memory. Success and a switch to OTP go out
 * once through a buffered channel, while errors are written into the state for display.
 */
package app.aldebex.family.auth

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.aldebex.family.R
import app.aldebex.family.core.Phones
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.SessionRepository
import app.aldebex.model.FamilySignIn
import app.aldebex.network.ApiResult

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Password sign-in.
 */
class PasswordSignInViewModel(
    private val session: SessionRepository,
    private val saved: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {

    /**
     * Only the phone is restored; the password starts empty after restoration.
     */
    private val _state = MutableStateFlow(PasswordSignInState(phone = saved[PHONE] ?: ""))
    val state: StateFlow<PasswordSignInState> = _state.asStateFlow()

    private val _events = Channel<AuthEvent>(Channel.BUFFERED)
    val events: Flow<AuthEvent> = _events.receiveAsFlow()

    fun onPhone(value: String) {
        // Capped at 20 characters in both places, so the saved copy matches the displayed one.
        saved[PHONE] = value.take(20)
        _state.update { it.copy(phone = value.take(20), error = null) }
    }

    fun onPassword(value: String) = _state.update { it.copy(password = value.take(256), error = null) }
    fun toggleShow() = _state.update { it.copy(showPassword = !it.showPassword) }
    fun toggleForgot() = _state.update { it.copy(forgotOpen = !it.forgotOpen) }

    fun submit() {
        val current = _state.value
        // Ignores taps while a login is running, because loading is set before the coroutine
        // starts.
        if (current.loading) return
        val phone = Phones.normalizeIranMobile(current.phone)
        if (phone == null) {
            _state.update { it.copy(error = UiText.res(R.string.error_invalid_phone)) }
            return
        }
        if (current.password.isEmpty()) {
            _state.update { it.copy(error = UiText.res(R.string.pwd_required)) }
            return
        }
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Sends the password captured at submit time. The guarded Failure branches must stay
            // above the general one, or their codes would fall through to passwordError. For
            // example, rate_limited with retryAfterSec 150 shows a wait of (150 + 59) / 60 = 3
            // minutes.
            when (val response = session.login(phone, current.password)) {
                is ApiResult.Success -> {
                    _state.update { it.copy(password = "", loading = false) }
                    _events.send(AuthEvent.SignedIn(response.value.isNewUser))
                }
                is ApiResult.Failure if response.code == "invalid_credentials" ->
                    _state.update { it.copy(loading = false, error = UiText.res(R.string.pwd_wrong)) }
                // Password sign-in is disabled for this account: switch to OTP.
                is ApiResult.Failure if response.code == "password_disabled" -> {
                    _state.update { it.copy(loading = false) }
                    _events.send(AuthEvent.UseMethod(FamilySignIn.OTP))
                }
                is ApiResult.Failure, is ApiResult.NetworkError ->
                    _state.update { it.copy(loading = false, error = passwordError(response)) }
            }
        }
    }

    private companion object {
        const val PHONE = "phone"
    }
}
