package app.aldebex.family.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A command (wire shape) serialized to [json]. */
@Entity(tableName = "commands", indices = [Index("seniorId", "createdAt")])
data class CommandEntity(
    @PrimaryKey val id: String,
    val seniorId: String,
    val type: String,
    val createdAt: Long,
    val json: String,
)
