package app.aldebex.family.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexed on seniorId and status; raisedAt has no index of its own.
 */
@Entity(
    tableName = "sos",
    indices = [Index("seniorId"), Index("status")],
)
data class SosEntity(
    @PrimaryKey val id: String,
    val seniorId: String,
    val raisedAt: Long,
    val status: String,
    val json: String,
)
