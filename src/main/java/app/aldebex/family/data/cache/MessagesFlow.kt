/*
 * Wraps an untyped upstream flow so that each collection attaches a fresh MessagesCollector, which
 * filters and sorts every emission for seniorId.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.FamilyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Messages for [seniorId], newest first. */
internal class MessagesFlow(
    private val upstream: Flow<Any?>,
    private val seniorId: String,
) : Flow<List<FamilyMessage>> {
    override suspend fun collect(collector: FlowCollector<List<FamilyMessage>>) {
        upstream.collect(MessagesCollector(collector, seniorId))
    }
}
