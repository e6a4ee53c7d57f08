/*
 * Holds settings and sync markers in two separate state flows, seeded with the given settings and
 * default markers; collectors see the latest transformed value.
 */
package app.aldebex.family.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Volatile [SettingsStore] that keeps settings and sync markers in memory only. */
class InMemorySettingsStore(initial: FamilySettings = FamilySettings()) : SettingsStore {
    private val state = MutableStateFlow(initial)
    private val markerState = MutableStateFlow(SyncMarkers())
    override val settings: Flow<FamilySettings> = state
    override val markers: Flow<SyncMarkers> = markerState

    override suspend fun update(transform: (FamilySettings) -> FamilySettings) {
        // The transform is retried whenever another update changes the state first, so it may run
        // more than once.
        state.update(transform)
    }

    override suspend fun updateMarkers(transform: (SyncMarkers) -> SyncMarkers) {
        markerState.update(transform)
    }
}
