/*
 * Maps each emitted senior list to the one SeniorSummary whose id matches seniorId.
 */
package app.aldebex.family.data.repo

import app.aldebex.model.SeniorSummary

import kotlinx.coroutines.flow.FlowCollector

class SeniorCollector(
    private val collector: FlowCollector<SeniorSummary?>,
    private val seniorId: String,
) : FlowCollector<List<SeniorSummary>> {
    override suspend fun emit(value: List<SeniorSummary>) {
        // Emits null when none match; with duplicate ids the first one wins.
        collector.emit(value.firstOrNull { it.seniorId == seniorId })
    }
}
