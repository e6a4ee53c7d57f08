package app.aldebex.family.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import app.aldebex.model.ProposalStatus
import app.aldebex.model.SosStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface CacheDao {
    @Query("SELECT * FROM seniors ORDER BY position")
    fun seniors(): Flow<List<SeniorEntity>>

    /**
     * MAX over an empty table gives SQL NULL, so this returns null when there are no seniors yet.
     */
    @Query("SELECT MAX(position) FROM seniors")
    suspend fun maxPosition(): Int?

    @Upsert
    suspend fun upsertSeniors(items: List<SeniorEntity>)

    @Query("DELETE FROM seniors WHERE seniorId NOT IN (:keep)")
    suspend fun deleteSeniorsExcept(keep: List<String>)

    @Query("DELETE FROM seniors WHERE seniorId = :seniorId")
    suspend fun deleteSenior(seniorId: String)

    /** Wholesale reconcile: drop local seniors missing from [items], then upsert [items]. */
    @Transaction
    suspend fun replaceSeniors(items: List<SeniorEntity>) {
        // An empty items list deletes every senior, because SQLite treats NOT IN over an empty
        // list as true. Removing the missing rows first and then upserting, inside one
        // transaction, means observers of seniors() see one consistent list.
        deleteSeniorsExcept(items.map { it.seniorId })
        upsertSeniors(items)
    }

    @Query("SELECT * FROM zones WHERE seniorId = :seniorId ORDER BY id")
    fun zones(seniorId: String): Flow<List<ZoneEntity>>

    @Query("SELECT * FROM seniors ORDER BY position")
    suspend fun seniorsNow(): List<SeniorEntity>

    @Upsert
    suspend fun upsertZones(items: List<ZoneEntity>)

    /** Drop a senior's whole geofence set. */
    @Query("DELETE FROM zones WHERE seniorId = :seniorId")
    suspend fun deleteZones(seniorId: String)

    @Query("DELETE FROM zones WHERE id = :zoneId")
    suspend fun deleteZone(zoneId: String)

    @Query("SELECT * FROM location_fixes WHERE seniorId = :seniorId ORDER BY at ASC")
    fun trail(seniorId: String): Flow<List<LocationFixEntity>>

    @Upsert
    suspend fun upsertFixes(items: List<LocationFixEntity>)

    /** Drop a senior's whole mirrored trail. */
    @Query("DELETE FROM location_fixes WHERE seniorId = :seniorId")
    suspend fun deleteTrail(seniorId: String)

    /**
     * Strictly older than before: a fix whose at equals before survives.
     */
    @Query("DELETE FROM location_fixes WHERE seniorId = :seniorId AND at < :before")
    suspend fun pruneTrail(seniorId: String, before: Long)

    /** Replace a senior's trail wholesale. */
    @Transaction
    suspend fun replaceTrail(seniorId: String, items: List<LocationFixEntity>) {
        // Delete then upsert in one transaction, so trail() observers never see the emptied state
        // in between. An empty items list simply clears the senior's trail.
        deleteTrail(seniorId)
        upsertFixes(items)
    }

    /** Replace a senior's zones wholesale. */
    @Transaction
    suspend fun replaceZones(seniorId: String, items: List<ZoneEntity>) {
        deleteZones(seniorId)
        upsertZones(items)
    }

    @Upsert
    suspend fun upsertCommands(items: List<CommandEntity>)

    /**
     * The limit applies only to this read. Older commands stay stored until the next replace or
     * delete.
     */
    @Query("SELECT * FROM commands WHERE seniorId = :seniorId ORDER BY createdAt DESC LIMIT 30")
    fun commands(seniorId: String): Flow<List<CommandEntity>>

    @Query("DELETE FROM commands WHERE seniorId = :seniorId")
    suspend fun deleteCommands(seniorId: String)

    /** Replace a senior's commands wholesale. */
    @Transaction
    suspend fun replaceCommands(seniorId: String, items: List<CommandEntity>) {
        deleteCommands(seniorId)
        upsertCommands(items)
    }

    @Upsert
    suspend fun upsertSos(items: List<SosEntity>)

    /**
     * Only open alerts ([OPEN_SOS]) are emitted. Rows with any other status stay in the table.
     */
    @Query("SELECT * FROM sos_events WHERE seniorId = :seniorId AND status IN (:open) ORDER BY raisedAt DESC")
    fun sos(seniorId: String, open: List<String> = OPEN_SOS): Flow<List<SosEntity>>

    /** Replace a senior's SOS set wholesale — mirrors `replaceCommands`. */
    @Transaction
    suspend fun replaceSos(seniorId: String, items: List<SosEntity>) {
        deleteSos(seniorId)
        upsertSos(items)
    }

    @Query("DELETE FROM sos_events WHERE seniorId = :seniorId")
    suspend fun deleteSos(seniorId: String)

    @Query("SELECT * FROM events WHERE seniorId = :seniorId ORDER BY at ASC")
    fun events(seniorId: String): Flow<List<EventEntity>>

    @Upsert
    suspend fun upsertEvents(items: List<EventEntity>)

    /** Replace a senior's event mirror wholesale — same approach as `replaceCommands`. */
    @Transaction
    suspend fun replaceEvents(seniorId: String, items: List<EventEntity>) {
        deleteEvents(seniorId)
        upsertEvents(items)
    }

    @Query("DELETE FROM events WHERE seniorId = :seniorId")
    suspend fun deleteEvents(seniorId: String)

    /** Replace only a window's events (at >= since) wholesale, leaving earlier mirrored history untouched. */
    @Transaction
    suspend fun replaceEventsSince(seniorId: String, since: Long, items: List<EventEntity>) {
        // The boundary is inclusive: with since = 1000, a row at 1000 is replaced and a row at
        // 999 is kept. Any item older than since is upserted next to the kept history rather than
        // replacing it.
        deleteEventsAfter(seniorId, since)
        upsertEvents(items)
    }

    @Query("DELETE FROM events WHERE seniorId = :seniorId AND at >= :since")
    suspend fun deleteEventsAfter(seniorId: String, since: Long)

    @Upsert
    suspend fun upsertProposals(items: List<ProposalEntity>)

    /** Proposals in [statuses] (the pending ones unless told), newest first. */
    @Query("SELECT * FROM proposals WHERE seniorId = :seniorId AND status IN (:statuses) ORDER BY createdAt DESC")
    fun proposals(seniorId: String, statuses: List<String> = listOf(ProposalStatus.PENDING.name)): Flow<List<ProposalEntity>>

    /** Replace a senior's proposals wholesale. */
    @Transaction
    suspend fun replaceProposals(seniorId: String, items: List<ProposalEntity>) {
        deleteProposals(seniorId)
        upsertProposals(items)
    }

    @Query("DELETE FROM proposals WHERE seniorId = :seniorId")
    suspend fun deleteProposals(seniorId: String)

    @Upsert
    suspend fun upsertMessages(items: List<MessageEntity>)

    /**
     * Newest 60 only. Older rows are still stored but are not emitted.
     */
    @Query("SELECT * FROM messages WHERE seniorId = :seniorId ORDER BY createdAt DESC LIMIT 60")
    fun messages(seniorId: String): Flow<List<MessageEntity>>

    @Query("DELETE FROM messages WHERE seniorId = :seniorId")
    suspend fun deleteMessages(seniorId: String)

    /** Replace a senior's chat wholesale. */
    @Transaction
    suspend fun replaceMessages(seniorId: String, items: List<MessageEntity>) {
        deleteMessages(seniorId)
        upsertMessages(items)
    }

    /**
     * Emits null while the senior has no health row.
     */
    @Query("SELECT * FROM health WHERE seniorId = :seniorId")
    fun health(seniorId: String): Flow<HealthEntity?>

    @Upsert
    suspend fun putHealth(item: HealthEntity)

    @Query("SELECT * FROM configs WHERE seniorId = :seniorId")
    fun config(seniorId: String): Flow<ConfigEntity?>

    @Upsert
    suspend fun putConfig(item: ConfigEntity)

    @Query("DELETE FROM configs WHERE seniorId = :seniorId")
    suspend fun deleteConfig(seniorId: String)

    /** Forget everything mirrored for one senior. The `seniors` directory itself is left intact. */
    @Transaction
    suspend fun clearSenior(seniorId: String) {
        // The seniors row is kept, so the senior still appears in seniors(). Use deleteSenior to
        // remove it.
        deleteEvents(seniorId); deleteTrail(seniorId); deleteZones(seniorId); deleteProposals(seniorId)
        deleteMessages(seniorId); deleteConfig(seniorId); deleteSos(seniorId); deleteCommands(seniorId)
        deleteHealth(seniorId)
    }

    @Query("DELETE FROM health WHERE seniorId = :seniorId")
    suspend fun deleteHealth(seniorId: String)

    companion object {
        /** The statuses of an SOS that still needs someone. */
        val OPEN_SOS: List<String> = listOf(SosStatus.ACTIVE.name, SosStatus.ACKNOWLEDGED.name)
    }
}
