package app.aldebex.family.data.repo

import app.aldebex.family.data.settings.FamilySettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The set of hidden link ids from each [FamilySettings] value. See
 * [filterAllSeniors] for how this is applied.
 */
class SeniorsRepositoryHiddenLinksFlow(
    private val upstream: Flow<FamilySettings>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect starts its own upstream collection; ids are passed on without filtering or
        // deduplication.
        upstream.collect(HiddenLinksCollector(collector))
    }
}
