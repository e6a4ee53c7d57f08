package app.aldebex.family.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * [FamilySettings] と [SyncMarkers] のストア。
 */
interface SettingsStore {
    val settings: Flow<FamilySettings>
    val markers: Flow<SyncMarkers>
    suspend fun update(transform: (FamilySettings) -> FamilySettings)
    suspend fun updateMarkers(transform: (SyncMarkers) -> SyncMarkers)
    /**
     * Takes the first value settings emits and stops collecting; suspends until one arrives.
     */
    suspend fun current(): FamilySettings = settings.first()
    suspend fun currentMarkers(): SyncMarkers = markers.first()

    /** Replaces the notification preferences, leaving the other settings as stored. */
    suspend fun setNotifications(notify: NotificationPrefs) = update { it.copy(notify = notify) }
}
