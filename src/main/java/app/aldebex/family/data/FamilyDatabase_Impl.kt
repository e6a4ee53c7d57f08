/*
 * Defines the on-disk SQLite schema for ten data tables and connects it to Room's open, migrate
 * and validate lifecycle. When the database opens, the delegate from createOpenDelegate creates
 * any missing tables, checks each table's columns and indexes against the expected shape, and then
 * starts the invalidation tracker. The tracker and clearAllTables use the same ten table names, so
 * a table added here must be added to both lists. The single DAO is built on the first cache()
 * call and reused after that. Each table keeps a `json` text payload beside a few scalar columns
 * used for keys, indexes and ordering.
 */
package app.aldebex.family.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint:standard:class-naming", "ktlint:standard:max-line-length", "ktlint:standard:property-naming")
class FamilyDatabase_Impl : FamilyDatabase() {
  /**
   * Built on first access and then shared, so every cache() call returns the same CacheDao
   * instance; Kotlin's default lazy is synchronized, so concurrent first calls still create only
   * one.
   */
  private val cacheDao: Lazy<CacheDao> = lazy {
    CacheDao_Impl(this)
  }


  /**
   * Builds the object Room consults while opening the connection: creating a fresh file, dropping
   * tables, running hooks around migrations, and validating the schema afterwards.
   */
  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 2 plus two identity strings. Room compares the stored identity with these to
    // detect a schema that no longer matches, so the first string must stay equal to the value
    // written into room_master_table below.
    val _openDelegate = object : RoomOpenDelegate(2, "8175b110b268e3b11b0cc37680f55a7f", "5cdcdb2173799185774407c225244653") {
      // Runs only for a database file that has no schema yet. IF NOT EXISTS keeps each statement
      // harmless if a table is already there. Every column, type, NOT NULL flag, key and index
      // here must match what onValidateSchema expects, or opening fails.
      public override fun createAllTables(connection: SQLiteConnection) {
        // `position` and `updatedAt` are plain integers with no index, so any ordering on them is
        // done by a full scan of `seniors`.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `seniors` (`seniorId` TEXT NOT NULL, `position` INTEGER NOT NULL, `json` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`seniorId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` TEXT NOT NULL, `seniorId` TEXT NOT NULL, `at` INTEGER NOT NULL, `category` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The composite index lets per-senior event queries filter on `seniorId` and range or sort
        // on `at` without scanning the table. The same pattern is used for proposals, messages,
        // sos_events and commands.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_seniorId_at` ON `events` (`seniorId`, `at`)")
        // No separate id column: the primary key is the pair (`seniorId`, `at`), so a second fix
        // for the same senior at the same instant collides with the first one instead of adding a
        // row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `location_fixes` (`seniorId` TEXT NOT NULL, `at` INTEGER NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`seniorId`, `at`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `zones` (`id` TEXT NOT NULL, `seniorId` TEXT NOT NULL, `name` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_zones_seniorId` ON `zones` (`seniorId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `proposals` (`id` TEXT NOT NULL, `seniorId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_proposals_seniorId_createdAt` ON `proposals` (`seniorId`, `createdAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `seniorId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_seniorId_createdAt` ON `messages` (`seniorId`, `createdAt`)")
        // One row per senior. `version` is an ordinary column, so the key stays `seniorId` and a
        // newer config replaces the older row rather than adding another.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `configs` (`seniorId` TEXT NOT NULL, `version` INTEGER NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`seniorId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sos_events` (`id` TEXT NOT NULL, `seniorId` TEXT NOT NULL, `raisedAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sos_events_seniorId_raisedAt` ON `sos_events` (`seniorId`, `raisedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `commands` (`id` TEXT NOT NULL, `seniorId` TEXT NOT NULL, `type` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_commands_seniorId_createdAt` ON `commands` (`seniorId`, `createdAt`)")
        // Holds only one json blob per senior, keyed by `seniorId`, with no timestamp or index.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `health` (`seniorId` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`seniorId`))")
        // Room's bookkeeping table. The fixed id 42 and INSERT OR REPLACE keep exactly one row
        // holding the current identity string.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8175b110b268e3b11b0cc37680f55a7f')")
      }

      // Drops the ten data tables but leaves room_master_table in place. SQLite drops each table's
      // indexes together with the table, so no DROP INDEX statements are needed.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `seniors`")
        connection.execSQL("DROP TABLE IF EXISTS `events`")
        connection.execSQL("DROP TABLE IF EXISTS `location_fixes`")
        connection.execSQL("DROP TABLE IF EXISTS `zones`")
        connection.execSQL("DROP TABLE IF EXISTS `proposals`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `configs`")
        connection.execSQL("DROP TABLE IF EXISTS `sos_events`")
        connection.execSQL("DROP TABLE IF EXISTS `commands`")
        connection.execSQL("DROP TABLE IF EXISTS `health`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts tracking changes on this connection so that observers of the listed tables are
      // notified after writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Called before migrations run, so they work on tables without full-text sync triggers
      // attached.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares each expected table with the one actually on disk, in a fixed order, and returns
      // at the first mismatch. Tables after a failing one are not checked, so the failure message
      // names only the first difference.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSeniors: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, primary-key position, default value
        // and origin. Position 1 marks `seniorId` as the whole primary key, and 0 on the other
        // columns means they are not part of it.
        _columnsSeniors.put("seniorId", TableInfo.Column("seniorId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeniors.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeniors.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeniors.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeniors: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeniors: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSeniors: TableInfo = TableInfo("seniors", _columnsSeniors, _foreignKeysSeniors, _indicesSeniors)
        // Reads the live table's columns, foreign keys and indexes from the connection, in the
        // same form as the expected TableInfo, so the two can be compared with equals.
        val _existingSeniors: TableInfo = read(connection, "seniors")
        // Any difference in columns, key positions or indexes fails validation. The message lists
        // the table, the entity class, and the expected and found shapes, so a missing index is
        // reported just like a missing column.
        if (!_infoSeniors.equals(_existingSeniors)) {
          return ValidationResult(false, """
              |seniors(app.aldebex.family.data.SeniorEntity).
              | Expected:
              |""".trimMargin() + _infoSeniors + """
              |
              | Found:
              |""".trimMargin() + _existingSeniors)
        }
        val _columnsEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("seniorId", TableInfo.Column("seniorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders. This one is non-unique
        // and ascending on both columns, matching the CREATE INDEX statement. Renaming the index
        // in only one place fails validation.
        _indicesEvents.add(TableInfo.Index("index_events_seniorId_at", false, listOf("seniorId", "at"), listOf("ASC", "ASC")))
        val _infoEvents: TableInfo = TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents)
        val _existingEvents: TableInfo = read(connection, "events")
        if (!_infoEvents.equals(_existingEvents)) {
          return ValidationResult(false, """
              |events(app.aldebex.family.data.EventEntity).
              | Expected:
              |""".trimMargin() + _infoEvents + """
              |
              | Found:
              |""".trimMargin() + _existingEvents)
        }
        val _columnsLocationFixes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key position 1 here and 2 on `at` describe the composite key (`seniorId`, `at`). Listing
        // them the other way round would no longer match the table on disk.
        _columnsLocationFixes.put("seniorId", TableInfo.Column("seniorId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // With position 2, `at` is the second key column; for example, rows ("s1", 100) and ("s1",
        // 200) can coexist, but a second ("s1", 100) cannot.
        _columnsLocationFixes.put("at", TableInfo.Column("at", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationFixes.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocationFixes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocationFixes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocationFixes: TableInfo = TableInfo("location_fixes", _columnsLocationFixes, _foreignKeysLocationFixes, _indicesLocationFixes)
        val _existingLocationFixes: TableInfo = read(connection, "location_fixes")
        if (!_infoLocationFixes.equals(_existingLocationFixes)) {
          return ValidationResult(false, """
              |location_fixes(app.aldebex.family.data.LocationFixEntity).
              | Expected:
              |""".trimMargin() + _infoLocationFixes + """
              |
              | Found:
              |""".trimMargin() + _existingLocationFixes)
        }
        val _columnsZones: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsZones.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("seniorId", TableInfo.Column("seniorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysZones: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesZones: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesZones.add(TableInfo.Index("index_zones_seniorId", false, listOf("seniorId"), listOf("ASC")))
        val _infoZones: TableInfo = TableInfo("zones", _columnsZones, _foreignKeysZones, _indicesZones)
        val _existingZones: TableInfo = read(connection, "zones")
        if (!_infoZones.equals(_existingZones)) {
          return ValidationResult(false, """
              |zones(app.aldebex.family.data.ZoneEntity).
              | Expected:
              |""".trimMargin() + _infoZones + """
              |
              | Found:
              |""".trimMargin() + _existingZones)
        }
        val _columnsProposals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProposals.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProposals.put("seniorId", TableInfo.Column("seniorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProposals.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProposals.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProposals.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProposals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProposals: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesProposals.add(TableInfo.Index("index_proposals_seniorId_createdAt", false, listOf("seniorId", "createdAt"), listOf("ASC",
            "ASC")))
        val _infoProposals: TableInfo = TableInfo("proposals", _columnsProposals, _foreignKeysProposals, _indicesProposals)
        val _existingProposals: TableInfo = read(connection, "proposals")
        if (!_infoProposals.equals(_existingProposals)) {
          return ValidationResult(false, """
              |proposals(app.aldebex.family.data.ProposalEntity).
              | Expected:
              |""".trimMargin() + _infoProposals + """
              |
              | Found:
              |""".trimMargin() + _existingProposals)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("seniorId", TableInfo.Column("seniorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_seniorId_createdAt", false, listOf("seniorId", "createdAt"), listOf("ASC",
            "ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return ValidationResult(false, """
              |messages(app.aldebex.family.data.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsConfigs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConfigs.put("seniorId", TableInfo.Column("seniorId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigs.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigs.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConfigs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConfigs: MutableSet<TableInfo.Index> = mutableSetOf()
        // Built with no indices, so validation requires the live `configs` table to have none.
        // Adding an index on disk without adding it here fails the check.
        val _infoConfigs: TableInfo = TableInfo("configs", _columnsConfigs, _foreignKeysConfigs, _indicesConfigs)
        val _existingConfigs: TableInfo = read(connection, "configs")
        if (!_infoConfigs.equals(_existingConfigs)) {
          return ValidationResult(false, """
              |configs(app.aldebex.family.data.ConfigEntity).
              | Expected:
              |""".trimMargin() + _infoConfigs + """
              |
              | Found:
              |""".trimMargin() + _existingConfigs)
        }
        val _columnsSosEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSosEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosEvents.put("seniorId", TableInfo.Column("seniorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosEvents.put("raisedAt", TableInfo.Column("raisedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosEvents.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosEvents.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSosEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSosEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSosEvents.add(TableInfo.Index("index_sos_events_seniorId_raisedAt", false, listOf("seniorId", "raisedAt"), listOf("ASC",
            "ASC")))
        val _infoSosEvents: TableInfo = TableInfo("sos_events", _columnsSosEvents, _foreignKeysSosEvents, _indicesSosEvents)
        val _existingSosEvents: TableInfo = read(connection, "sos_events")
        if (!_infoSosEvents.equals(_existingSosEvents)) {
          return ValidationResult(false, """
              |sos_events(app.aldebex.family.data.SosEntity).
              | Expected:
              |""".trimMargin() + _infoSosEvents + """
              |
              | Found:
              |""".trimMargin() + _existingSosEvents)
        }
        val _columnsCommands: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCommands.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommands.put("seniorId", TableInfo.Column("seniorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommands.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommands.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommands.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCommands: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCommands: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCommands.add(TableInfo.Index("index_commands_seniorId_createdAt", false, listOf("seniorId", "createdAt"), listOf("ASC",
            "ASC")))
        val _infoCommands: TableInfo = TableInfo("commands", _columnsCommands, _foreignKeysCommands, _indicesCommands)
        val _existingCommands: TableInfo = read(connection, "commands")
        if (!_infoCommands.equals(_existingCommands)) {
          return ValidationResult(false, """
              |commands(app.aldebex.family.data.CommandEntity).
              | Expected:
              |""".trimMargin() + _infoCommands + """
              |
              | Found:
              |""".trimMargin() + _existingCommands)
        }
        val _columnsHealth: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHealth.put("seniorId", TableInfo.Column("seniorId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHealth.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHealth: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHealth: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHealth: TableInfo = TableInfo("health", _columnsHealth, _foreignKeysHealth, _indicesHealth)
        val _existingHealth: TableInfo = read(connection, "health")
        if (!_infoHealth.equals(_existingHealth)) {
          return ValidationResult(false, """
              |health(app.aldebex.family.data.HealthEntity).
              | Expected:
              |""".trimMargin() + _infoHealth + """
              |
              | Found:
              |""".trimMargin() + _existingHealth)
        }
        // Reached only when all ten tables matched, so Room continues opening the database.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Tracks the ten data tables directly. The two empty maps mean no full-text shadow tables and no
   * views need to be mapped back to base tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "seniors", "events", "location_fixes", "zones", "proposals", "messages", "configs", "sos_events", "commands", "health")
  }

  public override fun clearAllTables() {
    // Deletes every row from the ten tables through Room. The false flag goes with the empty
    // foreign-key sets in validation, so no foreign-key handling is requested while clearing.
    super.performClear(false, "seniors", "events", "location_fixes", "zones", "proposals", "messages", "configs", "sos_events", "commands", "health")
  }

  /**
   * Tells Room which type converter classes each DAO needs, so they can be checked against the
   * converters supplied to the database builder.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // CacheDao is the only DAO, so it is the only entry in the map.
    _typeConvertersMap.put(CacheDao::class, CacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs are declared, so the set stays empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so any move between schema versions depends on migrations supplied
   * elsewhere.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO, built on first use by the lazy field above.
   */
  public override fun cache(): CacheDao = cacheDao.value
}
