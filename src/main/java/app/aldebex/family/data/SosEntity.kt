/*
 * Room row for one SOS event, keyed by id, with the full record kept as json.
 */
package app.aldebex.family.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexed on seniorId and raisedAt together.
 */
@Entity(
    tableName = "sos_events",
    indices = [Index("seniorId", "raisedAt")],
)
/**
 * Status and raisedAt sit beside json as plain columns.
 */
data class SosEntity(
    @PrimaryKey val id: String,
    val seniorId: String,
    val raisedAt: Long,
    val status: String,
    val json: String,
)
