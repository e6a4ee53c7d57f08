package app.aldebex.family.data.backend

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// flatMapLatest step: re-emits the live-state flow of the currently selected backend.
class LiveStateTransform : suspend (FlowCollector<LiveState>, FamilyBackend) -> Unit {
    /**
     * emitAll returns only when this backend's live-state flow completes or is cancelled.
     */
    override suspend fun invoke(collector: FlowCollector<LiveState>, backend: FamilyBackend) = collector.emitAll(backend.liveState)
}
