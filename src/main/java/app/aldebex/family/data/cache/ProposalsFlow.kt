/*
 * Adapts an untyped upstream flow: each collect wraps the caller's collector in a new
 * ProposalsCollector, so upstream values arrive filtered and sorted.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.Proposal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Proposals for [seniorId], newest first. */
internal class ProposalsFlow(
    private val upstream: Flow<Any?>,
    private val seniorId: String,
) : Flow<List<Proposal>> {
    override suspend fun collect(collector: FlowCollector<List<Proposal>>) {
        upstream.collect(ProposalsCollector(collector, seniorId))
    }
}
