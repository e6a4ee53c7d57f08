package app.aldebex.family.care

import androidx.lifecycle.viewModelScope

import app.aldebex.family.R
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.network.ApiResult

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The senior's proposals, their labels, and cancelling a proposal.
 */
class ProposalsViewModel(
    seniorId: String,
    seniors: SeniorsRepository,
    care: CareRepository,
) : CareViewModel(seniorId, seniors, care) {

    /**
     * Null means not loaded yet and an empty map means no labels, so callers can tell waiting from
     * loaded. Eager sharing loads them with the view model.
     */
    val labels: StateFlow<Map<String, List<String>>?> = care.labels
        .catch { emit(emptyMap()) }   // on failure no labels, so proposals show neutral lines
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Returns the Job so a caller can await it.
     */
    fun cancel(proposalId: String): Job = viewModelScope.launch {
        // A success whose status isn't CANCELLED sends no message; any other result reports the
        // problem with the senior's name.
        when (val r = care.cancel(seniorId, proposalId)) {
            is ApiResult.Success -> if (
                r.value.status == ProposalStatus.CANCELLED && !CareRepository.closedByConsent(r.value)
            ) {
                // A proposal closed by consent isn't reported as cancelled.
                _events.send(CareEvent.Message(UiText.res(R.string.proposal_cancelled)))
            }
            else -> _events.send(CareEvent.Message(Problems.text(r, (base.value as CareBase).name)))
        }
    }

    companion object {
        /**
         * Only PENDING counts as open; every other status is closed.
         */
        fun isOpen(p: Proposal) = p.status == ProposalStatus.PENDING

        /** The proposal's labels, or its neutral lines when it has none. */
        fun lines(p: Proposal, labels: Map<String, List<String>>): List<String> =
            labels[p.id] ?: CareRepository.neutralLines(p)
    }
}
