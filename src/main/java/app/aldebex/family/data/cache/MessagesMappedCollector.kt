/*
 * Bridges an untyped upstream to a typed message collector by treating each emitted value as a
 * list of message entities.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.MessageEntity
import app.aldebex.model.FamilyMessage
import kotlinx.coroutines.flow.FlowCollector

/** Decodes each cached message entity and forwards the ones that decode successfully. */
class MessagesMappedCollector<T>(
    internal val collector: FlowCollector<List<FamilyMessage>>,
    internal val cache: RoomFamilyCache,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val entityList = value as List<MessageEntity>
        // Entities whose decode returns null are dropped, so three entities with one failure emit
        // two messages; an empty list still emits.
        val messages = entityList.mapNotNull { entity ->
            cache.decode(FamilyMessage.serializer(), entity.json)
        }
        collector.emit(messages)
    }
}
