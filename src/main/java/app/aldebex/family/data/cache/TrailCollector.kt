package app.aldebex.family.data.cache

import kotlinx.coroutines.flow.FlowCollector

/** Emits the sorted trail entries stored under [seniorId], or an empty list when there are none. */
internal class TrailCollector<T>(
    private val downstream: FlowCollector<List<Any?>>,
    private val seniorId: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val byTask = value as Map<*, *>
        // A missing or null entry still emits an empty list, while an entry that is not a map
        // fails the cast.
        val trailsForSenior = byTask[seniorId] as Map<*, *>? ?: emptyMap<Any?, Any?>()
        downstream.emit(
            trailsForSenior.values.sortedWith(TrailComparator()),
        )
    }
}
