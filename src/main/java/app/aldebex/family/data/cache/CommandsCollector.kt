/*
 * Narrows each upstream map of commands to one senior's list, newest first, and forwards it
 * downstream.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.Command
import kotlinx.coroutines.flow.FlowCollector

class CommandsCollector(
    private val collector: FlowCollector<List<Command>>,
    private val seniorId: String,
) : FlowCollector<Map<String, Command>> {
    override suspend fun emit(value: Map<String, Command>) {
        // Filters by each command's own seniorId, ignoring map keys; no match still emits an empty
        // list.
        val filtered = value.values.filter { it.seniorId == seniorId }
        collector.emit(filtered.sortedByDescending { it.createdAt })
    }
}
