/*
 * Upserts a SeniorEntity into seniors, storing position as its explicit ordering column alongside
 * the JSON and the update time.
 */
package app.aldebex.family.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class SeniorEntityInsertAdapter: EntityInsertAdapter<SeniorEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `seniors` (`seniorId`,`position`,`json`,`updatedAt`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SeniorEntity) {
    statement.bindText(1, entity.seniorId)
    // position is an Int widened with toLong, and the widening never changes its value.
    statement.bindLong(2, entity.position.toLong())
    statement.bindText(3, entity.json)
    statement.bindLong(4, entity.updatedAt)
  }
}
