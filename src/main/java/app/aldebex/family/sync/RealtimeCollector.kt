package app.aldebex.family.sync

import app.aldebex.model.RealtimeEnvelope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class RealtimeCollector<T>(
    private val scope: CoroutineScope,
    private val engine: SyncEngine,
) : FlowCollector<RealtimeEnvelope> {
    /**
     * An exception from handle is captured and dropped, so later envelopes are still collected.
     */
    override suspend fun emit(value: RealtimeEnvelope) {
        // runCatching so a single failing envelope can't take the whole
        // collector down.
        scope.runCatching { engine.handle(value) }
    }
}
