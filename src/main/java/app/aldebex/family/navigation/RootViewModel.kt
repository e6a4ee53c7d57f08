/*
 * Maps sign-in status and stored settings to one root UI state, and turns backend session expiry
 * and later sign-in changes into one-shot events on a shared buffered channel.
 */
package app.aldebex.family.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.repo.SessionRepository
import app.aldebex.family.data.settings.SettingsStore
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal class RootViewModel(
    session: SessionRepository,
    settings: SettingsStore,
    backend: FamilyBackend,
) : ViewModel() {

    /**
     * Collected eagerly in viewModelScope; stays at the LOADING default until both flows have
     * emitted once.
     */
    val state: StateFlow<RootUiState> =
        combine(session.loggedIn, settings.settings) { loggedIn, s ->
            RootUiState(
                start = if (loggedIn) StartState.SIGNED_IN else StartState.SIGNED_OUT,
                theme = s.theme,
            )
        }.stateIn(viewModelScope, SharingStarted.Eagerly, RootUiState())

    /**
     * Buffered so events sent before the UI collects are kept; receiveAsFlow hands each event to
     * only one collector.
     */
    private val _events = Channel<RootEvent>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()

    init {
        // Both collectors run for the ViewModel's lifetime and feed the same event channel.
        viewModelScope.launch {
            backend.sessionExpired.collect {
                session.clearLocal()
                _events.send(RootEvent.SessionExpired)
            }
        }
        viewModelScope.launch {
            // Skip the current value; only report later sign-in state changes.
            session.loggedIn.drop(1).collect { loggedIn ->
                _events.send(if (loggedIn) RootEvent.SignedIn else RootEvent.SignedOut)
            }
        }
    }
}
