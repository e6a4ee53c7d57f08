package app.aldebex.family.data.cache

import app.aldebex.model.LocationFix
import kotlinx.coroutines.flow.FlowCollector

/** Passes on [seniorId]'s trail oldest first, as [LocationFixTimeComparator] orders it. */
internal class SeniorTrailCollector(
    private val downstream: FlowCollector<List<LocationFix>>,
    private val seniorId: String,
) : FlowCollector<List<LocationFix>> {
    override suspend fun emit(value: List<LocationFix>) {
        downstream.emit(value.sortedWith(LocationFixTimeComparator()))
    }
}
