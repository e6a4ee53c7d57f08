/*
 * Checks a typed phone number and asks the session repository for a sign-in code, then reports the
 * outcome. Input goes through onPhone into both the saved state and the UI state flow. submit
 * normalizes the number and ignores taps while a request is running. A success, or an otp_disabled
 * failure, sends a one-shot event on a buffered channel; any other result sets an error.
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

/** The phone gate — decides where a phone number routes: to an OTP code or to the password sign-in. */
class PhoneViewModel(
    private val session: SessionRepository,
    private val saved: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {

    /**
     * The phone is restored from SavedStateHandle, so typed text survives process recreation; with
     * nothing saved it starts empty.
     */
    private val _state = MutableStateFlow(PhoneUiState(phone = saved.get<String>(PHONE).orEmpty()))
    val state: StateFlow<PhoneUiState> = _state.asStateFlow()

    /**
     * receiveAsFlow hands each event to only one collector, so a navigation event is handled once.
     */
    private val _events = Channel<AuthEvent>(Channel.BUFFERED)
    val events: Flow<AuthEvent> = _events.receiveAsFlow()

    fun onPhone(value: String) {
        // Both stores keep the same 20-character cut, so the restored value matches the displayed
        // one; editing also clears any earlier error.
        saved[PHONE] = value.take(20)
        _state.update { it.copy(phone = value.take(20), error = null) }
    }

    fun submit() {
        // Validation runs before the loading check, so invalid input still shows an error while a
        // request is in flight.
        val phone = Phones.normalizeIranMobile(_state.value.phone)
        if (phone == null) {
            _state.update { it.copy(error = UiText.res(R.string.error_invalid_phone)) }
            return
        }
        // Repeated taps are dropped until the launched request resets loading.
        if (_state.value.loading) return
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val r = session.requestOtp(phone)) {
                is ApiResult.Success -> {
                    _state.update { it.copy(loading = false) }
                    _events.send(AuthEvent.CodeSent(r.value.phone, r.value.devCode, r.value.resendInSec))
                }
                // OTP is disabled: remember the password method and route straight to the password.
                is ApiResult.Failure if r.code == "otp_disabled" -> {
                    _state.update { it.copy(loading = false) }
                    // The password method is persisted before the event is sent.
                    session.remember(FamilySignIn.PASSWORD)
                    _events.send(AuthEvent.UseMethod(FamilySignIn.PASSWORD))
                }
                else -> _state.update { it.copy(loading = false, error = otpRequestError(r)) }
            }
        }
    }

    private companion object {
        const val PHONE = "phone"
    }
}
