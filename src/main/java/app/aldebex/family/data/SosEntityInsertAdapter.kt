/*
 * Upserts an SosEntity into sos_events with its id, seniorId, raise time, status and JSON. Writing
 * an existing key replaces the row, including its status.
 */
package app.aldebex.family.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class SosEntityInsertAdapter: EntityInsertAdapter<SosEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sos_events` (`id`,`seniorId`,`raisedAt`,`status`,`json`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SosEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.seniorId)
    // raisedAt is bound as an integer time column.
    statement.bindLong(3, entity.raisedAt)
    statement.bindText(4, entity.status)
    statement.bindText(5, entity.json)
  }
}
