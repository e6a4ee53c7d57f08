/*
 * Adapts a settings flow into a demo-mode flag flow by wrapping each collector in
 * DemoModeCollector.
 */
package app.aldebex.family.data.backend

import app.aldebex.family.data.settings.FamilySettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DemoModeFlow(
    private val source: Flow<FamilySettings>,
    private val backend: SwitchingFamilyBackend,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Flags may repeat, since no deduplication happens here.
        source.collect(DemoModeCollector(collector, backend))
    }
}
