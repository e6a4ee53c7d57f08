/*
 * Reduces each upstream map snapshot to this senior's messages, newest createdAt first, and emits
 * that list downstream.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.FamilyMessage
import kotlinx.coroutines.flow.FlowCollector

internal class MessagesCollector<T>(
    private val downstream: FlowCollector<List<FamilyMessage>>,
    private val seniorId: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Keys are ignored; a non-Map value or a non-message entry makes the cast throw here.
        val filtered = (value as Map<*, *>)
            .values
            .map { it as FamilyMessage }
            .filter { it.seniorId == seniorId }
            .sortedByDescending { it.createdAt }
        downstream.emit(filtered)
    }
}
