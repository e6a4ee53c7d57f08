/*
 * Forwards one senior's config from each upstream map; a missing key and a stored null both emit
 * null downstream.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.SeniorConfigView
import kotlinx.coroutines.flow.FlowCollector

class ConfigCollector(
    private val collector: FlowCollector<SeniorConfigView?>,
    private val seniorId: String,
) : FlowCollector<Map<String, SeniorConfigView?>> {
    override suspend fun emit(value: Map<String, SeniorConfigView?>) {
        collector.emit(value[seniorId])
    }
}
