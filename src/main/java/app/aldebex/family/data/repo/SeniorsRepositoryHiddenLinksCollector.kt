/*
 * Forwards only the hiddenLinks set of each FamilySettings value to a downstream collector of
 * link-id sets.
 */
package app.aldebex.family.data.repo

import app.aldebex.family.data.settings.FamilySettings

import kotlinx.coroutines.flow.FlowCollector

class HiddenLinksCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<FamilySettings> {
    override suspend fun emit(value: FamilySettings) {
        collector.emit(value.hiddenLinks)
    }
}
