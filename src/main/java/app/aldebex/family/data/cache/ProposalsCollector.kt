/*
 * Reduces each upstream map snapshot to this senior's proposals, newest createdAt first, and emits
 * that list downstream.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.Proposal
import kotlinx.coroutines.flow.FlowCollector

internal class ProposalsCollector<T>(
    private val downstream: FlowCollector<List<Proposal>>,
    private val seniorId: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Keys are ignored; a non-Map value or a non-proposal entry makes the cast throw here.
        val filtered = (value as Map<*, *>)
            .values
            .map { it as Proposal }
            .filter { it.seniorId == seniorId }
            .sortedByDescending { it.createdAt }
        downstream.emit(filtered)
    }
}
