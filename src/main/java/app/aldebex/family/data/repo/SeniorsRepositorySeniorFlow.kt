package app.aldebex.family.data.repo

import app.aldebex.model.SeniorSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the [SeniorSummary] with id [seniorId] from each list of [upstream],
 * or null if the list holds no such senior.
 */
class SeniorsRepositorySeniorFlow(
    private val upstream: Flow<List<SeniorSummary>>,
    private val seniorId: String,
) : Flow<SeniorSummary?> {
    override suspend fun collect(collector: FlowCollector<SeniorSummary?>) {
        // Each collect runs upstream anew, and an unchanged list still produces a repeated
        // emission.
        upstream.collect(SeniorCollector(collector, seniorId))
    }
}
