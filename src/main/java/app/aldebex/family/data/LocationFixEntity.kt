package app.aldebex.family.data

import androidx.room.Entity

// Location fixes, keyed by senior and fix time.
@Entity(
    tableName = "location_fixes",
    primaryKeys = ["seniorId", "at"],
)
/**
 * Two fixes for one senior with the same at value share a key.
 */
data class LocationFixEntity(
    val seniorId: String,
    val at: Long,
    val json: String,
)
