/*
 * Decodes each emitted config row into a SeniorConfigView through the cache and forwards the
 * result downstream.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.ConfigEntity
import app.aldebex.model.SeniorConfigView
import kotlinx.coroutines.flow.FlowCollector

class ConfigFlowCollector(
    private val downstream: FlowCollector<SeniorConfigView?>,
    private val cache: RoomFamilyCache,
) : FlowCollector<ConfigEntity?> {
    override suspend fun emit(value: ConfigEntity?) {
        // A null row reaches downstream as null without calling decode, and a row that decodes to
        // null does too.
        downstream.emit(value?.let { cache.decode(SeniorConfigView.serializer(), it.json) })
    }
}
