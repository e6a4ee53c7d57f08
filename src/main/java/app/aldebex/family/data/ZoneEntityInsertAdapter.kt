/*
 * Upserts a ZoneEntity into zones, storing its name as a separate column next to the JSON. A write
 * with an existing key replaces the earlier zone row.
 */
package app.aldebex.family.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class ZoneEntityInsertAdapter: EntityInsertAdapter<ZoneEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `zones` (`id`,`seniorId`,`name`,`json`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ZoneEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.seniorId)
    statement.bindText(3, entity.name)
    statement.bindText(4, entity.json)
  }
}
