/*
 * Writes a CommandEntity into the commands table, binding its five fields to the placeholders in
 * the same order the column list names them.
 */
package app.aldebex.family.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class CommandEntityInsertAdapter: EntityInsertAdapter<CommandEntity>() {
  /**
   * With OR REPLACE, a second write with the same id replaces the earlier row instead of failing.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `commands` (`id`,`seniorId`,`type`,`createdAt`,`json`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CommandEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.seniorId)
    statement.bindText(3, entity.type)
    statement.bindLong(4, entity.createdAt)
    statement.bindText(5, entity.json)
  }
}
