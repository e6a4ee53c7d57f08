package app.aldebex.family.data.repo

import app.aldebex.engine.blueprint.ChangeDescriber
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.cache.FamilyCache
import app.aldebex.family.data.settings.InMemorySettingsStore
import app.aldebex.family.data.settings.ProposalLabel
import app.aldebex.family.data.settings.SettingsStore
import app.aldebex.family.data.settings.SyncMarkers
import app.aldebex.model.ConfigChange
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.LinkStatus
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.SeniorSummary
import app.aldebex.network.ApiResult

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class CareRepository(
    private val backend: FamilyBackend,
    private val cache: FamilyCache,
    private val settings: SettingsStore = InMemorySettingsStore(),
) {
    fun config(seniorId: String): Flow<SeniorConfigView?> = cache.config(seniorId)

    fun proposals(seniorId: String): Flow<List<Proposal>> = cache.proposals(seniorId)

    /**
     * Remembered plain-language lines, keyed by proposal id.
     */
    val labels: Flow<Map<String, List<String>>> =
        settings.markers.map { markers ->
            markers.proposalLabels.mapValues { it.value.lines }
        }.distinctUntilChanged()

    /** Network pull; the cache is only written from a successful response. */
    suspend fun refreshConfig(seniorId: String): ApiResult<SeniorConfigView> =
        backend.config(seniorId).also { result ->
            if (result is ApiResult.Success) cache.putConfig(seniorId, result.value)
        }

    suspend fun refreshProposals(seniorId: String): ApiResult<List<Proposal>> =
        backend.proposals(seniorId).also { result ->
            if (result !is ApiResult.Success) return@also
            val fresh = result.value
            cache.replaceProposals(seniorId, fresh)
            // Plain language for anything PENDING that matches the open config.
            val view = cache.config(seniorId).first()
            val liveIds = fresh.mapTo(HashSet()) { it.id }
            settings.updateMarkers { markers ->
                // Labels for this senior's proposals that have left the list are dropped;
                // other seniors' entries are untouched.
                val kept = markers.proposalLabels.filter { (id, label) ->
                    id in liveIds || label.seniorId != seniorId
                }
                val additions = fresh.filter { proposal ->
                    proposal.id !in kept &&
                        proposal.status == ProposalStatus.PENDING &&
                        view != null && view.version == proposal.baseVersion
                }.associate {
                    it.id to ProposalLabel(seniorId, linesOf(it.changes, view))
                }
                // Hands back the same markers when nothing was dropped or added, so an unchanged
                // refresh leaves the markers as they were.
                if (additions.isEmpty() && kept.size == markers.proposalLabels.size) {
                    markers
                } else {
                    // Kept labels come first and additions after, so when capped trims, existing
                    // labels are dropped before new ones. Example: 98 kept plus 4 added gives 102,
                    // and the two oldest kept labels go.
                    markers.copy(proposalLabels = capped(kept + additions))
                }
            }
        }

    companion object {
        /** Upper bound on the number of remembered proposal labels. */
        const val MAX_LABELS = 100

        private fun capped(labels: Map<String, ProposalLabel>): Map<String, ProposalLabel> =
            if (labels.size <= MAX_LABELS) {
                labels
            } else {
                // Keeps the newest entries by insertion order.
                labels.entries.toList().takeLast(MAX_LABELS).associate { it.key to it.value }
            }

        /**
         * The lines for [proposal], described without any config knowledge.
         */
        fun neutralLines(proposal: Proposal): List<String> = linesOf(proposal.changes, config = null)

        /** Whether [proposal] was cancelled for one of the consent reasons. */
        fun closedByConsent(proposal: Proposal): Boolean =
            proposal.status == ProposalStatus.CANCELLED &&
                proposal.decisionReason in CommandsRepository.CONSENT_REASONS

        /**
         * The shared labeler, so a proposal is named the way the history names it.
         * [config] may be null.
         */
        private fun linesOf(changes: List<ConfigChange>, config: SeniorConfigView?): List<String> {
            val known = config?.let { ChangeDescriber.KnownItems.of(it) } ?: ChangeDescriber.KnownItems.UNKNOWN
            return changes.flatMap { ChangeDescriber.describe(it, known) }
        }
    }

    /** Drops remembered lines for one senior's proposals. Other seniors' labels are kept. */
    suspend fun forget(seniorId: String) {
        settings.updateMarkers { markers ->
            if (markers.proposalLabels.values.none { it.seniorId == seniorId }) {
                markers
            } else {
                markers.copy(
                    proposalLabels = markers.proposalLabels.filterValues { it.seniorId != seniorId },
                )
            }
        }
    }

    /**
     * Forgets the labels for a senior whose link is not ACTIVE in [seniors].
     */
    suspend fun forgetIfLinkEnded(seniorId: String, seniors: List<SeniorSummary>) {
        // An empty seniors list counts as not active, so the labels are forgotten.
        val stillActive = seniors.any { it.seniorId == seniorId && it.link.status == LinkStatus.ACTIVE }
        if (!stillActive) forget(seniorId)
    }

    suspend fun propose(
        seniorId: String,
        changes: List<ConfigChange>,
        note: String? = null,
    ): ApiResult<Proposal> {
        // An empty change list is rejected here without calling the backend.
        if (changes.isEmpty()) {
            return ApiResult.Failure(ProblemDetails.of(400, "validation_failed", "No changes"))
        }
        // Cache first, then one network fetch; base stays null if both give nothing.
        var base = cache.config(seniorId).first() ?: refreshConfig(seniorId).getOrNull()
        // A blank or whitespace-only note is sent as null.
        val cleanNote = note?.trim()?.ifEmpty { null }
        // When neither the cache nor the network gives a config, base version 0 is sent.
        val first = backend.propose(seniorId, CreateProposalRequest(base?.version ?: 0, changes, cleanNote))
        if (first !is ApiResult.Failure || first.code != "version_conflict") {
            return first.also { if (it is ApiResult.Success) remember(it.value, base) }
        }
        // The config moved. Re-read once and retry, never loop.
        base = refreshConfig(seniorId).getOrNull() ?: return first
        val retry = backend.propose(seniorId, CreateProposalRequest(base.version, changes, cleanNote))
        if (retry is ApiResult.Success) remember(retry.value, base)
        return retry
    }

    private suspend fun remember(proposal: Proposal, base: SeniorConfigView?) {
        cache.upsertProposal(proposal)
        // The config is used to name changes only when its version is the proposal's base version.
        // Otherwise the lines are built as if no config were known.
        val label = ProposalLabel(proposal.seniorId, linesOf(proposal.changes, base.takeIf { it?.version == proposal.baseVersion }))
        settings.updateMarkers { markers ->
            markers.copy(proposalLabels = capped(markers.proposalLabels - proposal.id + (proposal.id to label)))
        }
    }

    suspend fun cancel(seniorId: String, proposalId: String): ApiResult<Proposal> {
        val result = backend.cancelProposal(seniorId, proposalId)
        // On a 409, a final state from the refreshed list is reported as success. If the proposal
        // is missing or not final, the original failure is returned.
        if (result is ApiResult.Failure && result.status == 409) {
            // On a conflict, hand back the proposal's settled state if the refreshed list has it.
            val settled = refreshProposals(seniorId).getOrNull()?.firstOrNull { it.id == proposalId }
            if (settled != null && settled.status.isFinal) {
                return ApiResult.Success(settled)
            }
        }
        if (result is ApiResult.Success) {
            cache.upsertProposal(result.value)
        }
        return result
    }

    suspend fun apply(proposal: Proposal) {
        cache.upsertProposal(proposal)
    }
}
