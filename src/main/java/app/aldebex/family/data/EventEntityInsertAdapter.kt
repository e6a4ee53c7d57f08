/*
 * Upserts an EventEntity into events. Writing an id that already exists replaces that row's
 * seniorId, time, category and JSON.
 */
package app.aldebex.family.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class EventEntityInsertAdapter: EntityInsertAdapter<EventEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `events` (`id`,`seniorId`,`at`,`category`,`json`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: EventEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.seniorId)
    // at is bound as an integer, so the (seniorId, at) index orders a senior's events numerically
    // by time.
    statement.bindLong(3, entity.at)
    statement.bindText(4, entity.category)
    statement.bindText(5, entity.json)
  }
}
