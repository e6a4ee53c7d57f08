/*
 * Turns a flow of message entity lists into a cold flow of decoded messages, giving one output
 * list per upstream list, in order.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.MessageEntity
import app.aldebex.model.FamilyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MessagesMappedFlow(
    internal val source: Flow<List<MessageEntity>>,
    internal val cache: RoomFamilyCache,
) : Flow<List<app.aldebex.model.FamilyMessage>> {
    override suspend fun collect(collector: FlowCollector<List<FamilyMessage>>) {
        source.collect { entityList ->
            val messages = entityList.mapNotNull { entity ->
                cache.decode(FamilyMessage.serializer(), entity.json)
            }
            // Emitting inside the source collect block keeps downstream in the collecting
            // coroutine, which Flow requires.
            collector.emit(messages)
        }
    }
}
