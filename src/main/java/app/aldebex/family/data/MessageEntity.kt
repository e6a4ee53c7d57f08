package app.aldebex.family.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// Messages.
@Entity(tableName = "messages", indices = [Index("seniorId", "createdAt")])
data class MessageEntity(
    @PrimaryKey val id: String,
    val seniorId: String,
    val createdAt: Long,
    val json: String,
)
