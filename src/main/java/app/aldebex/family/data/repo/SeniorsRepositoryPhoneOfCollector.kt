package app.aldebex.family.data.repo

import app.aldebex.family.data.settings.FamilySettings

import kotlinx.coroutines.flow.FlowCollector

// Maps each settings value to the stored phone number for one senior.
class PhoneOfCollector(
    private val collector: FlowCollector<String?>,
    private val seniorId: String,
) : FlowCollector<FamilySettings> {
    /**
     * Emits once per settings value, even when this senior's phone is unchanged.
     */
    override suspend fun emit(value: FamilySettings) {
        collector.emit(value.seniorPhones[seniorId])
    }
}
