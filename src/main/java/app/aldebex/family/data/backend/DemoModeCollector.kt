/*
 * Reduces each settings value to whether the demo backend should be used.
 */
package app.aldebex.family.data.backend

import app.aldebex.family.data.settings.FamilySettings
import kotlinx.coroutines.flow.FlowCollector

class DemoModeCollector(
    private val downstream: FlowCollector<Boolean>,
    private val backend: SwitchingFamilyBackend,
) : FlowCollector<FamilySettings> {
    override suspend fun emit(value: FamilySettings) {
        // Without a demo backend, demoMode=true still emits false.
        downstream.emit(value.demoMode && backend.demo != null)
    }
}
