/*
 * Exposes two JSON documents, settings and sync markers, kept under separate keys of one
 * Preferences DataStore. Each read flow re-decodes its own key whenever the DataStore emits. The
 * two update methods read, transform and re-encode their key inside a single edit.
 */
package app.aldebex.family.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import app.aldebex.model.aldebexJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * [SettingsStore] 的 Preferences DataStore 实现：两条字符串键分别存设置文档与标记文档的 JSON。
 * 解码容错：读出值缺失或解析失败都回退默认值。
 */
class DataStoreSettingsStore(
    private val dataStore: DataStore<Preferences>,
) : SettingsStore {
    private val settingsKey = stringPreferencesKey("settings")
    private val markersKey = stringPreferencesKey("markers")

    /**
     * Any write, including a marker-only one, makes DataStore emit new preferences, so
     * distinctUntilChanged drops decoded values equal to the last one and collectors fire only on
     * real settings changes.
     */
    override val settings: Flow<FamilySettings> =
        dataStore.data.map { prefs ->
            prefs[settingsKey]
                ?.let { raw -> runCatching { aldebexJson.decodeFromString<FamilySettings>(raw) }.getOrNull() }
                ?: FamilySettings()
        }.distinctUntilChanged()

    override val markers: Flow<SyncMarkers> =
        dataStore.data.map { prefs ->
            prefs[markersKey]
                ?.let { raw -> runCatching { aldebexJson.decodeFromString<SyncMarkers>(raw) }.getOrNull() }
                ?: SyncMarkers()
        }.distinctUntilChanged()

    override suspend fun update(transform: (FamilySettings) -> FamilySettings) {
        // The decode, transform and write all run in one DataStore edit, so concurrent updates are
        // applied one after another and none is lost. If transform throws, the exception reaches
        // the caller and nothing is written.
        dataStore.edit { prefs ->
            val old =
                prefs[settingsKey]
                    ?.let { raw -> runCatching { aldebexJson.decodeFromString<FamilySettings>(raw) }.getOrNull() }
                    ?: FamilySettings()
            prefs[settingsKey] = aldebexJson.encodeToString(transform(old))
        }
    }

    override suspend fun updateMarkers(transform: (SyncMarkers) -> SyncMarkers) {
        // Writes only the markers key. The settings key stays untouched, though settings
        // collectors still see an emission, filtered as noted above.
        dataStore.edit { prefs ->
            val old =
                prefs[markersKey]
                    ?.let { raw -> runCatching { aldebexJson.decodeFromString<SyncMarkers>(raw) }.getOrNull() }
                    ?: SyncMarkers()
            prefs[markersKey] = aldebexJson.encodeToString(transform(old))
        }
    }

    companion object {
        /** 以应用级 Context 下的 `family_settings` 文件创建 DataStore 并包装为存储。 */
        fun create(context: Context): DataStoreSettingsStore =
            DataStoreSettingsStore(PreferenceDataStoreFactory.create {
                // Call this only once per process. DataStore fails if two active instances share
                // the same file.
                context.applicationContext.preferencesDataStoreFile("family_settings")
            })
    }
}
