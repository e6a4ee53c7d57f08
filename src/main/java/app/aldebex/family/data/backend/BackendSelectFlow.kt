/*
 * Adapts a demo-mode flag flow into a flow of backends via BackendSelectCollector.
 */
package app.aldebex.family.data.backend

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BackendSelectFlow(
    private val source: Flow<Boolean>,
    private val backend: SwitchingFamilyBackend,
) : Flow<FamilyBackend> {
    override suspend fun collect(collector: FlowCollector<FamilyBackend>) {
        // Cold: each collect restarts the source.
        source.collect(BackendSelectCollector(collector, backend))
    }
}
