package app.aldebex.family.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// One row per senior; position keeps the list order.
@Entity(tableName = "seniors")
data class SeniorEntity(
    @PrimaryKey val seniorId: String,
    val position: Int,
    val json: String,
    val updatedAt: Long,
)
