/*
 * Room row for one zone, keyed by id; seniorId is not unique, so a senior may have many zones.
 */
package app.aldebex.family.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "zones",
    indices = [Index("seniorId")],
)
data class ZoneEntity(
    @PrimaryKey val id: String,
    val seniorId: String,
    val name: String,
    val json: String,
)
