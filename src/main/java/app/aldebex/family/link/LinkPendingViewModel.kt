/*
 * Maps the repository's stream for one senior to a phase, display name and summary, and polls the
 * repository while that phase stays waiting. The loop rereads the state's current value on each
 * pass, so a refresh that brings an approved or rejected status ends it.
 */
package app.aldebex.family.link

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.LinkStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Tracks a pending link request to a senior. While the request is still waiting, the
 * repository is refreshed every [pollMs] milliseconds, but only while [foreground] is true. */
class LinkPendingViewModel(
    private val seniors: SeniorsRepository,
    private val seniorId: String,
    seniorName: String,
    pollMs: Long = 4_000,
    foreground: StateFlow<Boolean> = MutableStateFlow(true),
) : ViewModel() {

    private val fallbackName: String = seniorName

    val state: StateFlow<PendingUiState> = seniors.senior(seniorId).map { summary ->
        val phase = when (summary?.link?.status) {
            LinkStatus.ACTIVE -> PendingPhase.APPROVED
            LinkStatus.REJECTED, LinkStatus.REVOKED -> PendingPhase.REJECTED
            else -> PendingPhase.WAITING
        }
        // A blank or absent form of address falls back to the name passed to the constructor.
        val name = summary?.addressAs?.takeIf { it.isNotBlank() } ?: fallbackName
        PendingUiState(phase, name, summary)
    } .stateIn(viewModelScope, SharingStarted.Eagerly, PendingUiState(seniorName = seniorName))

    init {
        viewModelScope.launch {
            while (isActive && state.value.phase == PendingPhase.WAITING) {
                // Suspends until foreground is true, and returns at once if it already is.
                foreground.first { it }
                seniors.refresh()
                delay(pollMs)
            }
        }
    }

    /**
     * done runs only after select returns, inside viewModelScope.
     */
    fun openSenior(done: () -> Unit) {
        viewModelScope.launch {
            seniors.select(seniorId)
            done()
        }
    }
}
