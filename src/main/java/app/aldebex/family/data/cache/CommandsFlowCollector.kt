/*
 * Decodes every emitted list of command rows into Command objects through the cache and forwards
 * the result downstream.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.CommandEntity
import app.aldebex.model.Command
import kotlinx.coroutines.flow.FlowCollector

class CommandsFlowCollector(
    private val downstream: FlowCollector<List<Command>>,
    private val cache: RoomFamilyCache,
) : FlowCollector<List<CommandEntity>> {
    override suspend fun emit(value: List<CommandEntity>) {
        // Rows that decode to null are dropped, so three rows can yield a list of two commands.
        downstream.emit(value.mapNotNull { cache.decode(Command.serializer(), it.json) })
    }
}
