/*
 * Room row for one proposal, keyed by id, with the full record kept as a json string.
 */
package app.aldebex.family.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// Proposals. Indexed by seniorId and creation time.
@Entity(
    tableName = "proposals",
    indices = [Index("seniorId", "createdAt")],
)
/**
 * Status is a column of its own, so SQL can filter on it.
 */
data class ProposalEntity(
    @PrimaryKey val id: String,
    val seniorId: String,
    val createdAt: Long,
    val status: String,
    val json: String,
)
