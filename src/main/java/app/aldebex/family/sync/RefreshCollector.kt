/*
 * Runs the engine's full refresh for each Unit emitted to this collector.
 */
package app.aldebex.family.sync

import kotlinx.coroutines.flow.FlowCollector

private class RefreshCollector<T>(
    private val engine: SyncEngine,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        engine.refreshAll()
    }
}
