/*
 * Upserts a LocationFixEntity into location_fixes with seniorId, the fix time and its JSON. A
 * write that conflicts on the table's key replaces the existing row.
 */
package app.aldebex.family.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class LocationFixEntityInsertAdapter: EntityInsertAdapter<LocationFixEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `location_fixes` (`seniorId`,`at`,`json`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LocationFixEntity) {
    statement.bindText(1, entity.seniorId)
    statement.bindLong(2, entity.at)
    statement.bindText(3, entity.json)
  }
}
