package app.aldebex.family.data.backend

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// flatMapLatest step: re-emits the session-expired flow of the currently selected backend.
class SessionExpiredTransform : suspend (FlowCollector<Unit>, FamilyBackend) -> Unit {
    /**
     * Only the selected backend's expiry state reaches downstream once that backend is chosen.
     */
    override suspend fun invoke(collector: FlowCollector<Unit>, backend: FamilyBackend) = collector.emitAll(backend.sessionExpired)
}
