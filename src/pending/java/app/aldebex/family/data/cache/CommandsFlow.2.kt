/*
 * Presents a flow of stored command rows as a flow of Command lists by wrapping each downstream
 * collector in CommandsFlowCollector.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.CommandEntity
import app.aldebex.model.Command
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CommandsFlow(
    private val source: Flow<List<CommandEntity>>,
    private val cache: RoomFamilyCache,
) : Flow<List<Command>> {
    /**
     * Decoding runs inside source.collect, once for each list the source emits.
     */
    override suspend fun collect(collector: FlowCollector<List<Command>>) =
        source.collect(CommandsFlowCollector(collector, cache))
}
