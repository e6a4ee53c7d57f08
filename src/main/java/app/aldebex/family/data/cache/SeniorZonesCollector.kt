/*
 * Adapts a collector of safe-zone lists so that it accepts maps of zones keyed by string, turning
 * each emitted map into a list.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.SafeZone
import kotlinx.coroutines.flow.FlowCollector

internal class SeniorZonesCollector(
    private val downstream: FlowCollector<List<SafeZone>>,
    private val seniorId: String,
) : FlowCollector<Map<String, SafeZone>> {
    // Passes on only this senior's zones, ordered by name.
    override suspend fun emit(value: Map<String, SafeZone>) {
        // The map keys are dropped, and a map with no matching zones still emits an empty list.
        downstream.emit(
            value.values
                .filter { zone -> zone.seniorId == seniorId }
                .sortedWith(SafeZoneNameComparator()),
        )
    }
}
