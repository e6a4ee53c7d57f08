/*
 * Upserts a HealthEntity into health as only seniorId plus its JSON payload. A write that
 * conflicts on the table's key replaces the existing row.
 */
package app.aldebex.family.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class HealthEntityInsertAdapter: EntityInsertAdapter<HealthEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `health` (`seniorId`,`json`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: HealthEntity) {
    statement.bindText(1, entity.seniorId)
    statement.bindText(2, entity.json)
  }
}
