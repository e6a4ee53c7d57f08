/*
 * Turns each demo-mode flag into the backend to use and passes it downstream.
 */
package app.aldebex.family.data.backend

import kotlinx.coroutines.flow.FlowCollector

class BackendSelectCollector(
    private val downstream: FlowCollector<FamilyBackend>,
    private val backend: SwitchingFamilyBackend,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // DemoModeCollector yields true only when demo is set.
        val selected: FamilyBackend = if (value) backend.demo!! else backend.remote
        downstream.emit(selected)
    }
}
