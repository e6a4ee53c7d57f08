package app.aldebex.family.data.backend

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// flatMapLatest step: re-emits the logged-in flow of the currently selected backend.
class LoggedInTransform : suspend (FlowCollector<Boolean>, FamilyBackend) -> Unit {
    /**
     * Suspends for as long as this backend's flow runs; switching backends cancels the collection.
     */
    override suspend fun invoke(collector: FlowCollector<Boolean>, backend: FamilyBackend) = collector.emitAll(backend.loggedIn)
}
