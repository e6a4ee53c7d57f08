/*
 * Upserts a ConfigEntity into configs, keyed by seniorId, so each senior keeps one stored config
 * and a new write overwrites it.
 */
package app.aldebex.family.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class ConfigEntityInsertAdapter: EntityInsertAdapter<ConfigEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `configs` (`seniorId`,`version`,`json`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ConfigEntity) {
    statement.bindText(1, entity.seniorId)
    // The Int version is stored as a 64-bit integer through toLong, and the widening never changes
    // its value.
    statement.bindLong(2, entity.version.toLong())
    statement.bindText(3, entity.json)
  }
}
