package app.aldebex.family.data.backend

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// flatMapLatest step: re-emits the connection flow of the currently selected backend.
class ConnectedTransform : suspend (FlowCollector<Any?>, FamilyBackend) -> Unit {
    /**
     * Emits as Any?, so this step does not keep the connection value's type.
     */
    override suspend fun invoke(collector: FlowCollector<Any?>, backend: FamilyBackend) = collector.emitAll(backend.connected)
}
