package app.aldebex.family.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.engine.text.PersianDigits
import app.aldebex.family.core.Problems
import app.aldebex.family.data.repo.SessionRepository
import app.aldebex.network.ApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/**
 * State machine for "enter your 6-digit code".
 *
 * **Auto-submit.** The moment the sixth digit lands we fire verification.
 *
 * **Two-step registration.** When verification fails because a display name is missing, the
 * phone and the code are carried forward to the name step instead of being re-entered.
 *
 * **Dev aids.** When the API returns a development code, [useDevCode] fills it in with one tap.
 */
class OtpViewModel(
    private val session: SessionRepository,
    phone: String,
    devCode: String?,
    resendInSec: Int,
) : ViewModel() {

    private val _state = MutableStateFlow(OtpUiState(phone = phone, devCode = devCode, resendLeft = resendInSec))
    val state = _state.asStateFlow()

    /**
     * Buffered so events sent before the UI collects are held and each is delivered once.
     */
    private val _events = Channel<AuthEvent>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()

    private var resendJob: Job? = null

    init {
        countdown()
    }

    private fun countdown(): Job = viewModelScope.launch {
        // Reads the live state each tick, so a new resendLeft set elsewhere is picked up; zero or
        // less never starts the loop.
        while (_state.value.resendLeft > 0) {
            delay(1_000)
            _state.update { it.copy(resendLeft = (it.resendLeft - 1).coerceAtLeast(0)) }
        }
    }

    /** Accepts anything typed (Persian or Latin digits, paste with spaces) and keeps the first six digits. */
    fun onCode(value: String) {
        // For example, "12 34 567" becomes "123456".
        val digits = PersianDigits.toLatin(value).filter { it.isDigit() }.take(6)
        _state.update { it.copy(code = digits, error = null) }
        if (digits.length == 6) submit()
    }

    /** One-tap helper for development codes. */
    fun useDevCode() = _state.value.devCode?.let(::onCode)

    fun submit() {
        // Snapshot taken before loading is set, so the request uses exactly the phone and code
        // checked here.
        val current = _state.value
        // Guards double submission: auto-submit and a manual tap can both arrive, and edits made
        // while a request is in flight never start a second one.
        if (!current.complete || current.loading) return
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val result = session.verify(current.phone, current.code, null)) {
                is ApiResult.Success -> {
                    _state.update { it.copy(loading = false) }
                    _events.send(AuthEvent.SignedIn(isNewUser = result.value.isNewUser))
                }
                is ApiResult.Failure -> {
                    // A validation failure with no field errors, or one on the display name, means the
                    // account still needs a name: pass phone and code on to that step.
                    val needsName = result.code == "validation_failed" &&
                        (result.problem.errors.isEmpty() || result.problem.errors.any { it.field == "displayName" })
                    if (needsName) {
                        _state.update { it.copy(loading = false) }
                        _events.send(AuthEvent.NeedName(phone = current.phone, code = current.code))
                    } else {
                        // Only a rejected code is cleared for retyping; a network error keeps it
                        // so the user can retry as is.
                        _state.update { it.copy(loading = false, code = "", error = Problems.text(result)) }
                    }
                }
                is ApiResult.NetworkError -> _state.update { it.copy(loading = false, error = Problems.text(result)) }
            }
        }
    }

    fun resend() {
        // Resending is refused until the countdown has run out.
        if (_state.value.resendLeft > 0 || resendJob?.isActive == true) return
        resendJob = viewModelScope.launch {
            when (val result = session.requestOtp(_state.value.phone)) {
                is ApiResult.Success -> {
                    _state.update {
                        it.copy(
                            resendLeft = result.value.resendInSec,
                            devCode = result.value.devCode ?: it.devCode,
                            error = null,
                        )
                    }
                    // A fresh countdown is needed because the previous loop ended when resendLeft
                    // reached zero.
                    countdown()
                }
                // Surface the failure rather than pretending a code was sent.
                else -> _state.update { it.copy(error = otpRequestError(result)) }
            }
        }
    }
}
