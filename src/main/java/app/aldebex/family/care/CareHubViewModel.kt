/*
 * Builds the care-hub screen state by joining the active seniors, the current selection and that
 * senior's config and proposals into one StateFlow. The selected senior's id drives both a switch
 * to that senior's data streams and a loop that refreshes them.
 */
package app.aldebex.family.care

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.Proposal
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.SeniorSummary
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CareHubViewModel(
    private val seniors: SeniorsRepository,
    private val care: CareRepository,
) : ViewModel() {

    data class State(
        val seniors: List<SeniorSummary> = emptyList(),
        val selected: SeniorSummary? = null,
        val config: SeniorConfigView? = null,
        val proposals: List<Proposal> = emptyList(),
    )

    /**
     * Because this compares ids only, a summary update that keeps the same id neither restarts the
     * streams nor triggers another refresh.
     */
    private val selectedId = seniors.selected.map { it?.seniorId }.distinctUntilChanged()

    /**
     * Switching senior cancels the previous senior's streams; with no selection this emits a null
     * config and no proposals.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val selectedConfig = selectedId.flatMapLatest { id ->
        if (id == null) flowOf(null to emptyList<Proposal>())
        else combine(care.config(id), care.proposals(id)) { cfg, props -> cfg to props }
    }

    init {
        // Refresh config and proposals whenever a different senior is selected.
        viewModelScope.launch {
            // Uses collect, not collectLatest, so a slow refresh delays handling of the next
            // selection.
            selectedId.filterNotNull().collect { id ->
                care.refreshConfig(id)
                care.refreshProposals(id)
            }
        }
    }

    /**
     * Subscribers see the default State until all three sources have emitted.
     */
    val state: StateFlow<State> =
        combine(seniors.active, seniors.selected, selectedConfig) { list, sel, cfgProps ->
            State(list, sel, cfgProps.first, cfgProps.second)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), State())

    /**
     * Returns the Job so a caller can wait for the selection to finish.
     */
    fun select(id: String): Job = viewModelScope.launch { seniors.select(id) }
}
