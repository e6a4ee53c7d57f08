package app.aldebex.family.data.cache

import app.aldebex.model.Command
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the commands of one senior, newest first, each time the upstream map changes.
 */
class CommandsFlow(
    private val upstream: Flow<Map<String, Command>>,
    private val seniorId: String,
) : Flow<List<Command>> {
    override suspend fun collect(collector: FlowCollector<List<Command>>) {
        // Each collect subscribes to upstream again, and changes to other seniors' commands still
        // trigger an emission.
        upstream.collect(CommandsCollector(collector, seniorId))
    }
}
