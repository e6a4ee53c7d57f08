/*
 * A flow collector that unpacks each pending link event into separate senior id and name arguments
 * for onPending.
 */
package app.aldebex.family.link

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only [LinkEvent.Pending]. */
class LinkPendingCollector(
    private val onPending: (seniorId: String, seniorName: String) -> Unit,
) : FlowCollector<LinkEvent> {
    override suspend fun emit(value: LinkEvent) {
        if (value is LinkEvent.Pending) onPending(value.seniorId, value.seniorName)
    }
}
