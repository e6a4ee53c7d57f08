package app.aldebex.family.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Every big table is a JSON blob of its wire shape — [json] is the full payload —
 * plus just the columns to index/sort by. Event-shaped rows are ordered by [EventEntity.at];
 * rows with an explicit insertion order carry it (e.g. [SeniorEntity.position]).
 */
@Entity(tableName = "events", indices = [Index("seniorId", "at")])
data class EventEntity(
    @PrimaryKey val id: String,
    val seniorId: String,
    val at: Long,
    val category: String,
    val json: String,
)
