package app.aldebex.family.sync

import app.aldebex.model.Proposal
import app.aldebex.model.SeniorSummary
import app.aldebex.network.ApiResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Refresh every active senior's timeline + proposals concurrently. */
private suspend fun CoroutineScope.refreshActive(
    active: List<SeniorSummary>,
    engine: SyncEngine,
): List<ApiResult<List<Proposal>>> =
    active.map { s ->
        async {
            // Refresh the timeline first, then mark its newest item as seen,
            // but only if we're still foregrounded and the fetch succeeded.
            val page = engine.timeline.refresh(s.seniorId).getOrNull()
            // A failed fetch or a backgrounded app only skips marking seen; proposals below still
            // refresh.
            if (engine.isForeground() && page != null) {
                page.items
                    ?.maxOfOrNull { it.at }
                    ?.let { engine.markSeen(s.seniorId, it) }
            }
            // The async result is this value, so the returned list keeps active's order, one entry
            // per senior.
            engine.care.refreshProposals(s.seniorId)
        }
    }.awaitAll()
