/*
 * Upserts a ProposalEntity into proposals with its id, seniorId, creation time, status and JSON.
 */
package app.aldebex.family.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class ProposalEntityInsertAdapter: EntityInsertAdapter<ProposalEntity>() {
  /**
   * OR REPLACE lets a later write with the same key overwrite the row, so changing the status
   * means writing the whole entity again.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `proposals` (`id`,`seniorId`,`createdAt`,`status`,`json`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ProposalEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.seniorId)
    statement.bindLong(3, entity.createdAt)
    statement.bindText(4, entity.status)
    statement.bindText(5, entity.json)
  }
}
