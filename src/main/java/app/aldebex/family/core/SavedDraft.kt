package app.aldebex.family.core

import androidx.lifecycle.SavedStateHandle
import app.aldebex.model.aldebexJson
import kotlinx.serialization.KSerializer

// a draft holder backed by SavedStateHandle, stored as a JSON string through the shared aldebexJson.
class SavedDraft<T>(
    private val handle: SavedStateHandle,
    private val key: String,
    private val serializer: KSerializer<T>,
) {
    // the saved draft, or null when none was saved or it no longer decodes.
    fun restore(): T? = handle.get<String>(key)?.let {
        // A draft that was saved in a shape the serializer can no longer read is dropped instead
        // of throwing.
        runCatching { aldebexJson.decodeFromString(serializer, it) }.getOrNull()
    }

    /**
     * Each save replaces the whole JSON string under key.
     */
    fun save(value: T) { handle[key] = aldebexJson.encodeToString(serializer, value) }

    fun clear() { handle.remove<T>(key) }
}
