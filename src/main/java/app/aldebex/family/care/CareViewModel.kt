package app.aldebex.family.care

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.R
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.ConfigChange
import app.aldebex.model.Proposal
import app.aldebex.network.ApiResult
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Shared base for the family config editors. It combines the senior, the config and the
 * proposals into [base], and [propose] is the single submission point: it posts the changes and
 * emits a one-shot [CareEvent] with the outcome.
 */
abstract class CareViewModel(
    protected val seniorId: String,
    protected val seniors: SeniorsRepository,
    protected val care: CareRepository,
) : ViewModel() {

    /**
     * These must stay declared before base, which reads them while the object is constructed.
     */
    private val loading = MutableStateFlow(true)
    private val error = MutableStateFlow<UiText?>(null)
    /**
     * Each event is received by one collector only; a buffered channel lets sends complete while
     * no screen is collecting.
     */
    protected val _events = Channel<CareEvent>(Channel.BUFFERED)
    val events: Flow<CareEvent> = _events.receiveAsFlow()

    /**
     * Eager sharing keeps base.value current for refresh and propose even when nothing observes
     * it.
     */
    val base: StateFlow<CareBase> = combine(
        seniors.senior(seniorId),
        care.config(seniorId),
        care.proposals(seniorId),
        loading,
        error,
    ) { summary, view, list, isLoading, err ->
        CareBase(
            summary,
            view,
            list,
            // Loading only counts while no config has arrived yet.
            isLoading && view == null,
            err,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, CareBase())

    init {
        refresh()
    }

    /**
     * Re-reads the config and the proposals; a failed config read is shown as the error.
     */
    fun refresh() {
        viewModelScope.launch {
            loading.value = true
            val result = care.refreshConfig(seniorId)
            // The proposals result is ignored, so only a failed config read sets the error.
            care.refreshProposals(seniorId)
            // The name is read from base at this moment, after both refreshes finish.
            error.value = if (result is ApiResult.Success) null else Problems.text(result, base.value.name)
            loading.value = false
        }
    }

    /**
     * Submits [changes] as a proposal, with an optional [note], and emits the outcome. On success
     * it emits [CareEvent.Sent] when [leave] is true and [CareEvent.Message] otherwise; a failure
     * is always a [CareEvent.Message]. Returns whether the proposal went through.
     */
    protected suspend fun propose(
        changes: List<ConfigChange>,
        note: String? = null,
        leave: Boolean = true,
    ): Boolean {
        // The name is captured before the request so both outcome messages use the same value.
        val name = base.value.name
        return when (val result = care.propose(seniorId, changes, note)) {
            is ApiResult.Success -> {
                val text = sentText(result.value, name)
                // Success leads to Sent only when the caller asks to leave; otherwise it is a
                // plain Message.
                _events.send(if (leave) CareEvent.Sent(text) else CareEvent.Message(text))
                true
            }
            else -> {
                _events.send(CareEvent.Message(Problems.text(result, name)))
                false
            }
        }
    }

    companion object {
        fun sentText(p: Proposal, name: String): UiText =
            if (p.requiresApproval) {
                UiText.res(R.string.proposal_sent_ask, name)
            } else {
                UiText.res(R.string.proposal_sent_auto, name)
            }
    }
}
