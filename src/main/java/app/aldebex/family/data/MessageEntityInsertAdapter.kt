/*
 * Upserts a MessageEntity into messages, keeping seniorId and createdAt as columns beside the
 * JSON. A write with a key that already exists replaces the earlier message.
 */
package app.aldebex.family.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class MessageEntityInsertAdapter: EntityInsertAdapter<MessageEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `messages` (`id`,`seniorId`,`createdAt`,`json`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.seniorId)
    // createdAt is bound as an integer, the same way as the other time columns.
    statement.bindLong(3, entity.createdAt)
    statement.bindText(4, entity.json)
  }
}
