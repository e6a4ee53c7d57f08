package app.aldebex.family.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Health state per senior.
@Entity(tableName = "health")
data class HealthEntity(
    @PrimaryKey val seniorId: String,
    val json: String,
)
