package app.aldebex.family.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A config (wire shape) serialized to [json]. */
@Entity(tableName = "configs")
data class ConfigEntity(@PrimaryKey val seniorId: String, val version: Int, val json: String)
