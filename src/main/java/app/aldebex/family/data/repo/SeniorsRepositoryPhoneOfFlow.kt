package app.aldebex.family.data.repo

import app.aldebex.family.data.settings.FamilySettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the stored phone number for [seniorId] (or null if none is stored)
 * for every [FamilySettings] value of [upstream].
 */
class SeniorsRepositoryPhoneOfFlow(
    private val upstream: Flow<FamilySettings>,
    private val seniorId: String,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect starts its own collection of upstream; nothing is shared or cached between
        // collectors.
        upstream.collect(PhoneOfCollector(collector, seniorId))
    }
}
