package app.aldebex.family.data.backend

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// flatMapLatest step: re-emits the envelopes flow of the currently selected backend.
class EnvelopesTransform : suspend (FlowCollector<Any?>, FamilyBackend) -> Unit {
    /**
     * Emits as Any?, so downstream receives envelopes untyped from this step.
     */
    override suspend fun invoke(collector: FlowCollector<Any?>, backend: FamilyBackend) = collector.emitAll(backend.envelopes)
}
