/*
 * Drives a change-password form: the field setters cap input and clear stale errors, and submit
 * validates locally before calling SessionRepository.changePassword on viewModelScope. The UI
 * reads the form as a StateFlow and one-shot events from a buffered channel; Changed is sent only
 * after a successful change. While loading is true, further submits are ignored. Server failure
 * codes are mapped onto the matching field or onto the general error.
 */
package app.aldebex.family.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.aldebex.family.R
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.SessionRepository
import app.aldebex.model.PasswordRules
import app.aldebex.network.ApiResult

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChangePasswordViewModel(private val session: SessionRepository) : ViewModel() {

    private val _state = MutableStateFlow(ChangePasswordState())
    val state: StateFlow<ChangePasswordState> = _state.asStateFlow()

    private val _events = Channel<ChangePasswordEvent>(Channel.BUFFERED)
    val events: Flow<ChangePasswordEvent> = _events.receiveAsFlow()

    /**
     * Each edit caps the value at 256 characters and clears that field's error plus the general
     * error.
     */
    fun onCurrent(value: String) = _state.update { it.copy(current = value.take(256), currentError = null, error = null) }
    fun onNew(value: String) = _state.update { it.copy(new = value.take(256), newError = null, error = null) }
    fun onRepeat(value: String) = _state.update { it.copy(repeat = value.take(256), repeatError = null, error = null) }
    fun toggleShow() = _state.update { it.copy(showPassword = !it.showPassword) }

    fun submit() {
        val s = _state.value
        // Ignores taps while a request is in flight, so a second request is not started for the
        // same form.
        if (s.loading) return

        val currentError = if (s.current.isEmpty()) UiText.res(R.string.pwd_required) else null
        val newLengthError = passwordProblem(s.new)
        // Compared on PasswordRules.normalize forms, and only when passwordProblem reported
        // nothing, so passwordProblem's message takes precedence over the same-as-current one.
        val newSameAsCurrent = newLengthError == null && PasswordRules.normalize(s.new) == PasswordRules.normalize(s.current)
        val newError = newLengthError ?: if (newSameAsCurrent) UiText.res(R.string.pwd_same_as_current) else null
        // Raw string comparison, unlike the normalized check above.
        val repeatError = if (s.repeat == s.new) null else UiText.res(R.string.pwd_repeat_mismatch)

        val validated = s.copy(currentError = currentError, newError = newError, repeatError = repeatError, error = null)
        // Any field error stores the messages and stops before the network call; loading stays
        // unchanged.
        if (listOfNotNull(currentError, newError, repeatError).isNotEmpty()) {
            _state.value = validated
            return
        }

        _state.value = validated.copy(loading = true)
        viewModelScope.launch {
            // Uses the snapshot s taken before validation, not any later edits.
            when (val result = session.changePassword(s.current, s.new)) {
                // Blank the form on success.
                is ApiResult.Success -> {
                    _state.value = ChangePasswordState()
                    _events.send(ChangePasswordEvent.Changed)
                }
                is ApiResult.Failure -> when (result.code) {
                    "password_disabled" -> _state.update { it.copy(loading = false, error = UiText.res(R.string.pwd_not_on_this_server)) }
                    "invalid_credentials" -> _state.update { it.copy(loading = false, currentError = UiText.res(R.string.pwd_current_wrong)) }
                    "validation_failed" -> _state.update { it.copy(loading = false, newError = UiText.res(R.string.pwd_length, 8)) }
                    else -> _state.update { it.copy(loading = false, error = passwordError(result)) }
                }
                is ApiResult.NetworkError ->
                    _state.update { it.copy(loading = false, error = passwordError(result)) }
            }
        }
    }
}
