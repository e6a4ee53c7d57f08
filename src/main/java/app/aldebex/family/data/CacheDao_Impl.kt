/*
 * Implements CacheDao on Room's connection API, built from a few private helpers. rows prepares a
 * statement, binds positional arguments and maps each row with a lambda. observe wraps a query in
 * createFlow for one named table, so the flow runs the query again when that table changes. read
 * and write run a query once through performSuspending, read-only outside a transaction or
 * writable inside one. Upserts pass whole lists to the matching insert adapter. Every replace
 * method and clearSenior runs the interface's default body inside performInTransactionSuspending,
 * so all of its steps commit together.
 */
package app.aldebex.family.data

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * [CacheDao] over the schema that [FamilyDatabase_Impl] creates: each query of the interface,
 * written out as Room writes it, with the *EntityInsertAdapter classes for the upserts.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class CacheDao_Impl(__db: RoomDatabase) : CacheDao {
  private val __db: RoomDatabase = __db
  /**
   * One insert adapter per table, created with the DAO and reused by every upsert for that table.
   */
  private val __seniors = SeniorEntityInsertAdapter()
  private val __zones = ZoneEntityInsertAdapter()
  private val __fixes = LocationFixEntityInsertAdapter()
  private val __commands = CommandEntityInsertAdapter()
  private val __sos = SosEntityInsertAdapter()
  private val __events = EventEntityInsertAdapter()
  private val __proposals = ProposalEntityInsertAdapter()
  private val __messages = MessageEntityInsertAdapter()
  private val __health = HealthEntityInsertAdapter()
  private val __configs = ConfigEntityInsertAdapter()

  /** Prepares [sql], binds the arguments in order (1-based) and reads every row with [row]. */
  private fun <T> SQLiteConnection.rows(sql: String, args: List<Any>, row: (SQLiteStatement) -> T): List<T> =
    prepare(sql).use { _stmt ->
      bindAll(_stmt, args)
      // Rows are gathered until step() returns false, so a query with no matches returns an empty
      // list.
      val _result = mutableListOf<T>()
      while (_stmt.step()) _result.add(row(_stmt))
      _result
    }

  /**
   * Steps the statement once. It reads no rows and reports no count of changes.
   */
  private fun SQLiteConnection.write(sql: String, args: List<Any>) {
    prepare(sql).use { _stmt ->
      bindAll(_stmt, args)
      _stmt.step()
    }
  }

  /**
   * SQLite parameters are 1-based, hence i + 1. Int is widened to Long, and any other type throws
   * IllegalStateException. For example, listOf("s1", 1000L) binds ?1 = "s1" and ?2 = 1000.
   */
  private fun bindAll(stmt: SQLiteStatement, args: List<Any>) {
    args.forEachIndexed { i, a ->
      when (a) {
        is String -> stmt.bindText(i + 1, a)
        is Long -> stmt.bindLong(i + 1, a)
        is Int -> stmt.bindLong(i + 1, a.toLong())
        else -> error("unsupported argument $a")
      }
    }
  }

  /**
   * placeholders(3) gives "?,?,?" and placeholders(0) gives an empty string. SQLite accepts an
   * empty IN list and treats it as matching nothing.
   */
  private fun placeholders(n: Int): String = List(n) { "?" }.joinToString(",")

  /**
   * Room reruns the query only when the one table named here changes. args must line up with the
   * query's placeholders.
   */
  private fun <T> observe(table: String, sql: String, args: List<Any>, row: (SQLiteStatement) -> T): Flow<List<T>> =
    createFlow(__db, false, arrayOf(table)) { _connection -> _connection.rows(sql, args, row) }

  /**
   * Reads run on a read-only connection outside a transaction. The write helper below takes a
   * writable one inside a transaction.
   */
  private suspend fun <T> read(sql: String, args: List<Any>, row: (SQLiteStatement) -> T): List<T> =
    performSuspending(__db, true, false) { _connection -> _connection.rows(sql, args, row) }

  private suspend fun write(sql: String, args: List<Any>) =
    performSuspending(__db, false, true) { _connection -> _connection.write(sql, args) }

  /**
   * Shared by seniors() and seniorsNow(). Each column is looked up by name, and position is
   * narrowed from Long to Int.
   */
  private val seniorRow: (SQLiteStatement) -> SeniorEntity = { s ->
    SeniorEntity(
      s.getText(getColumnIndexOrThrow(s, "seniorId")),
      s.getLong(getColumnIndexOrThrow(s, "position")).toInt(),
      s.getText(getColumnIndexOrThrow(s, "json")),
      s.getLong(getColumnIndexOrThrow(s, "updatedAt")),
    )
  }

  override fun seniors(): Flow<List<SeniorEntity>> =
    observe("seniors", "SELECT * FROM seniors ORDER BY position", emptyList(), seniorRow)

  /**
   * MAX over an empty table still returns one row holding NULL, and isNull maps it to null.
   * Positions 0, 1 and 4 give 4; with no seniors the result is null.
   */
  override suspend fun maxPosition(): Int? =
    read("SELECT MAX(position) FROM seniors", emptyList()) { s -> if (s.isNull(0)) null else s.getLong(0).toInt() }
      .firstOrNull()

  override suspend fun upsertSeniors(items: List<SeniorEntity>) =
    performSuspending(__db, false, true) { _connection -> __seniors.insert(_connection, items) }

  /**
   * Since NOT IN over an empty list is true for every row, an empty keep list deletes all seniors.
   */
  override suspend fun deleteSeniorsExcept(keep: List<String>) =
    write("DELETE FROM seniors WHERE seniorId NOT IN (${placeholders(keep.size)})", keep)

  override suspend fun deleteSenior(seniorId: String) =
    write("DELETE FROM seniors WHERE seniorId = ?", listOf(seniorId))

  /**
   * super<CacheDao> runs the interface's default body. Wrapping it makes the whole body one
   * transaction that rolls back if any step throws.
   */
  override suspend fun replaceSeniors(items: List<SeniorEntity>) =
    performInTransactionSuspending(__db) { super<CacheDao>.replaceSeniors(items) }

  override fun zones(seniorId: String): Flow<List<ZoneEntity>> =
    observe("zones", "SELECT * FROM zones WHERE seniorId = ? ORDER BY id", listOf(seniorId)) { s ->
      ZoneEntity(
        s.getText(getColumnIndexOrThrow(s, "id")),
        s.getText(getColumnIndexOrThrow(s, "seniorId")),
        s.getText(getColumnIndexOrThrow(s, "name")),
        s.getText(getColumnIndexOrThrow(s, "json")),
      )
    }

  /**
   * A one-shot counterpart of seniors(), with the same query and row mapping.
   */
  override suspend fun seniorsNow(): List<SeniorEntity> =
    read("SELECT * FROM seniors ORDER BY position", emptyList(), seniorRow)

  override suspend fun upsertZones(items: List<ZoneEntity>) =
    performSuspending(__db, false, true) { _connection -> __zones.insert(_connection, items) }

  override suspend fun deleteZones(seniorId: String) =
    write("DELETE FROM zones WHERE seniorId = ?", listOf(seniorId))

  override suspend fun deleteZone(zoneId: String) = write("DELETE FROM zones WHERE id = ?", listOf(zoneId))

  /**
   * The trail is ordered oldest first by at.
   */
  override fun trail(seniorId: String): Flow<List<LocationFixEntity>> =
    observe("location_fixes", "SELECT * FROM location_fixes WHERE seniorId = ? ORDER BY at ASC", listOf(seniorId)) { s ->
      LocationFixEntity(
        s.getText(getColumnIndexOrThrow(s, "seniorId")),
        s.getLong(getColumnIndexOrThrow(s, "at")),
        s.getText(getColumnIndexOrThrow(s, "json")),
      )
    }

  override suspend fun upsertFixes(items: List<LocationFixEntity>) =
    performSuspending(__db, false, true) { _connection -> __fixes.insert(_connection, items) }

  override suspend fun deleteTrail(seniorId: String) =
    write("DELETE FROM location_fixes WHERE seniorId = ?", listOf(seniorId))

  /**
   * The comparison is strict. With before = 1000, a fix at 999 is deleted and a fix at 1000 is
   * kept.
   */
  override suspend fun pruneTrail(seniorId: String, before: Long) =
    write("DELETE FROM location_fixes WHERE seniorId = ? AND at < ?", listOf(seniorId, before))

  override suspend fun replaceTrail(seniorId: String, items: List<LocationFixEntity>) =
    performInTransactionSuspending(__db) { super<CacheDao>.replaceTrail(seniorId, items) }

  override suspend fun replaceZones(seniorId: String, items: List<ZoneEntity>) =
    performInTransactionSuspending(__db) { super<CacheDao>.replaceZones(seniorId, items) }

  override suspend fun upsertCommands(items: List<CommandEntity>) =
    performSuspending(__db, false, true) { _connection -> __commands.insert(_connection, items) }

  /**
   * Only the 30 newest commands by createdAt are emitted.
   */
  override fun commands(seniorId: String): Flow<List<CommandEntity>> =
    observe("commands", "SELECT * FROM commands WHERE seniorId = ? ORDER BY createdAt DESC LIMIT 30", listOf(seniorId)) { s ->
      CommandEntity(
        s.getText(getColumnIndexOrThrow(s, "id")),
        s.getText(getColumnIndexOrThrow(s, "seniorId")),
        s.getText(getColumnIndexOrThrow(s, "type")),
        s.getLong(getColumnIndexOrThrow(s, "createdAt")),
        s.getText(getColumnIndexOrThrow(s, "json")),
      )
    }

  override suspend fun deleteCommands(seniorId: String) =
    write("DELETE FROM commands WHERE seniorId = ?", listOf(seniorId))

  override suspend fun replaceCommands(seniorId: String, items: List<CommandEntity>) =
    performInTransactionSuspending(__db) { super<CacheDao>.replaceCommands(seniorId, items) }

  override suspend fun upsertSos(items: List<SosEntity>) =
    performSuspending(__db, false, true) { _connection -> __sos.insert(_connection, items) }

  /**
   * seniorId comes first in the argument list to match ?1, and the statuses follow. With two open
   * statuses, the query ends "IN (?,?)" and binds them to ?2 and ?3.
   */
  override fun sos(seniorId: String, open: List<String>): Flow<List<SosEntity>> =
    observe(
      "sos_events",
      "SELECT * FROM sos_events WHERE seniorId = ? AND status IN (${placeholders(open.size)}) ORDER BY raisedAt DESC",
      listOf(seniorId) + open,
    ) { s ->
      SosEntity(
        s.getText(getColumnIndexOrThrow(s, "id")),
        s.getText(getColumnIndexOrThrow(s, "seniorId")),
        s.getLong(getColumnIndexOrThrow(s, "raisedAt")),
        s.getText(getColumnIndexOrThrow(s, "status")),
        s.getText(getColumnIndexOrThrow(s, "json")),
      )
    }

  override suspend fun replaceSos(seniorId: String, items: List<SosEntity>) =
    performInTransactionSuspending(__db) { super<CacheDao>.replaceSos(seniorId, items) }

  override suspend fun deleteSos(seniorId: String) =
    write("DELETE FROM sos_events WHERE seniorId = ?", listOf(seniorId))

  override fun events(seniorId: String): Flow<List<EventEntity>> =
    observe("events", "SELECT * FROM events WHERE seniorId = ? ORDER BY at ASC", listOf(seniorId)) { s ->
      EventEntity(
        s.getText(getColumnIndexOrThrow(s, "id")),
        s.getText(getColumnIndexOrThrow(s, "seniorId")),
        s.getLong(getColumnIndexOrThrow(s, "at")),
        s.getText(getColumnIndexOrThrow(s, "category")),
        s.getText(getColumnIndexOrThrow(s, "json")),
      )
    }

  override suspend fun upsertEvents(items: List<EventEntity>) =
    performSuspending(__db, false, true) { _connection -> __events.insert(_connection, items) }

  override suspend fun replaceEvents(seniorId: String, items: List<EventEntity>) =
    performInTransactionSuspending(__db) { super<CacheDao>.replaceEvents(seniorId, items) }

  override suspend fun deleteEvents(seniorId: String) =
    write("DELETE FROM events WHERE seniorId = ?", listOf(seniorId))

  override suspend fun replaceEventsSince(seniorId: String, since: Long, items: List<EventEntity>) =
    performInTransactionSuspending(__db) { super<CacheDao>.replaceEventsSince(seniorId, since, items) }

  /**
   * The comparison is inclusive, so an event at exactly since is deleted too.
   */
  override suspend fun deleteEventsAfter(seniorId: String, since: Long) =
    write("DELETE FROM events WHERE seniorId = ? AND at >= ?", listOf(seniorId, since))

  override suspend fun upsertProposals(items: List<ProposalEntity>) =
    performSuspending(__db, false, true) { _connection -> __proposals.insert(_connection, items) }

  /**
   * Built the same way as sos(): seniorId first, then one placeholder per status, newest first.
   */
  override fun proposals(seniorId: String, statuses: List<String>): Flow<List<ProposalEntity>> =
    observe("proposals", "SELECT * FROM proposals WHERE seniorId = ? AND status IN (${placeholders(statuses.size)}) ORDER BY createdAt DESC", listOf(seniorId) + statuses) { s ->
      ProposalEntity(
        s.getText(getColumnIndexOrThrow(s, "id")),
        s.getText(getColumnIndexOrThrow(s, "seniorId")),
        s.getLong(getColumnIndexOrThrow(s, "createdAt")),
        s.getText(getColumnIndexOrThrow(s, "status")),
        s.getText(getColumnIndexOrThrow(s, "json")),
      )
    }

  override suspend fun replaceProposals(seniorId: String, items: List<ProposalEntity>) =
    performInTransactionSuspending(__db) { super<CacheDao>.replaceProposals(seniorId, items) }

  override suspend fun deleteProposals(seniorId: String) =
    write("DELETE FROM proposals WHERE seniorId = ?", listOf(seniorId))

  override suspend fun upsertMessages(items: List<MessageEntity>) =
    performSuspending(__db, false, true) { _connection -> __messages.insert(_connection, items) }

  /**
   * Only the 60 newest messages by createdAt are emitted.
   */
  override fun messages(seniorId: String): Flow<List<MessageEntity>> =
    observe("messages", "SELECT * FROM messages WHERE seniorId = ? ORDER BY createdAt DESC LIMIT 60", listOf(seniorId)) { s ->
      MessageEntity(
        s.getText(getColumnIndexOrThrow(s, "id")),
        s.getText(getColumnIndexOrThrow(s, "seniorId")),
        s.getLong(getColumnIndexOrThrow(s, "createdAt")),
        s.getText(getColumnIndexOrThrow(s, "json")),
      )
    }

  override suspend fun deleteMessages(seniorId: String) =
    write("DELETE FROM messages WHERE seniorId = ?", listOf(seniorId))

  override suspend fun replaceMessages(seniorId: String, items: List<MessageEntity>) =
    performInTransactionSuspending(__db) { super<CacheDao>.replaceMessages(seniorId, items) }

  /**
   * The flow emits null while the senior has no health row. Otherwise it emits the first row
   * returned.
   */
  override fun health(seniorId: String): Flow<HealthEntity?> =
    createFlow(__db, false, arrayOf("health")) { _connection ->
      _connection.rows("SELECT * FROM health WHERE seniorId = ?", listOf(seniorId)) { s ->
        HealthEntity(s.getText(getColumnIndexOrThrow(s, "seniorId")), s.getText(getColumnIndexOrThrow(s, "json")))
      }.firstOrNull()
    }

  override suspend fun putHealth(item: HealthEntity) =
    performSuspending(__db, false, true) { _connection -> __health.insert(_connection, item) }

  /**
   * Like health(), this emits null when no row exists. version is narrowed from Long to Int.
   */
  override fun config(seniorId: String): Flow<ConfigEntity?> =
    createFlow(__db, false, arrayOf("configs")) { _connection ->
      _connection.rows("SELECT * FROM configs WHERE seniorId = ?", listOf(seniorId)) { s ->
        ConfigEntity(
          s.getText(getColumnIndexOrThrow(s, "seniorId")),
          s.getLong(getColumnIndexOrThrow(s, "version")).toInt(),
          s.getText(getColumnIndexOrThrow(s, "json")),
        )
      }.firstOrNull()
    }

  override suspend fun putConfig(item: ConfigEntity) =
    performSuspending(__db, false, true) { _connection -> __configs.insert(_connection, item) }

  override suspend fun deleteConfig(seniorId: String) =
    write("DELETE FROM configs WHERE seniorId = ?", listOf(seniorId))

  /**
   * Runs the interface's default clearing body as one transaction.
   */
  override suspend fun clearSenior(seniorId: String) =
    performInTransactionSuspending(__db) { super<CacheDao>.clearSenior(seniorId) }

  override suspend fun deleteHealth(seniorId: String) =
    write("DELETE FROM health WHERE seniorId = ?", listOf(seniorId))

  companion object {
    // This DAO needs no type converters, so the list is empty.
    fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
