/*
 * Collects a display name, mirrors it into SavedStateHandle so it survives process recreation, and
 * submits it with the phone and code through SessionRepository.verify. The UI observes state for
 * input, loading and errors, and collects events for one-off navigation such as sign-in.
 */
package app.aldebex.family.auth

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.aldebex.family.R
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.SessionRepository
import app.aldebex.network.ApiResult

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NameViewModel(
    private val session: SessionRepository,
    private val phone: String,
    private val code: String,
    private val saved: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {

    /**
     * Restores the last saved name, falling back to empty on first launch.
     */
    private val _state = MutableStateFlow(NameUiState(name = saved.get<String>(NAME).orEmpty()))
    val state: StateFlow<NameUiState> = _state.asStateFlow()

    /**
     * Buffered so send rarely suspends; receiveAsFlow hands each event to a single collector once.
     */
    private val _events = Channel<AuthEvent>(Channel.BUFFERED)
    val events: Flow<AuthEvent> = _events.receiveAsFlow()

    // Names are capped at 40 characters; editing clears any previous error.
    fun onName(value: String) {
        saved[NAME] = value.take(40)
        _state.update { it.copy(name = value.take(40), error = null) }
    }

    fun submit() {
        val snapshot = _state.value
        // Validity is checked before loading, so tapping with an invalid name still shows the
        // error even mid-request.
        if (!snapshot.valid) {
            _state.update { it.copy(error = UiText.res(R.string.auth_name_invalid)) }
            return
        }
        if (snapshot.loading) return
        // Set synchronously before launching, so a second tap returns at the loading check.
        _state.update { it.copy(loading = true) }

        viewModelScope.launch {
            // Sends the name captured at tap time; later edits don't affect this request.
            val result = session.verify(phone, code, snapshot.name)
            if (result is ApiResult.Success) {
                _state.update { it.copy(loading = false) }
                // This path always reports isNewUser as true.
                _events.send(AuthEvent.SignedIn(isNewUser = true))
            } else {
                // Any non-success result clears loading and shows the text Problems.text derives
                // from it.
                _state.update { it.copy(loading = false, error = Problems.text(result)) }
            }
        }
    }

    private companion object {
        const val NAME = "name"
    }
}
