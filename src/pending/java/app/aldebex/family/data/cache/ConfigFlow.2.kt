/*
 * Presents a flow of stored config rows as a flow of SeniorConfigView values by wrapping each
 * downstream collector in ConfigFlowCollector.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.ConfigEntity
import app.aldebex.model.SeniorConfigView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConfigFlow(
    private val source: Flow<ConfigEntity?>,
    private val cache: RoomFamilyCache,
) : Flow<SeniorConfigView?> {
    /**
     * Decoding runs inside source.collect, once for each row the source emits.
     */
    override suspend fun collect(collector: FlowCollector<SeniorConfigView?>) =
        source.collect(ConfigFlowCollector(collector, cache))
}
