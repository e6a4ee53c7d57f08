/*
 * Caches per-senior family data locally in Room by serializing each model to JSON and storing it
 * next to a few plain columns such as ids, timestamps, status names and ordering. Writes pass a
 * model through a private row builder, which encodes it and fills those columns, and then hand the
 * entity to the DAO. Reads take the DAO's row Flow, decode each row's JSON, drop rows that fail to
 * decode, and suppress emissions whose decoded result equals the previous one. The only shared
 * state is the DAO and the JSON configuration, both fixed at construction. Senior order is kept in
 * an explicit position column, and the location trail is trimmed to a sliding window on every
 * append.
 */
package app.aldebex.family.data.cache

import app.aldebex.family.data.CacheDao
import app.aldebex.family.data.CommandEntity
import app.aldebex.family.data.ConfigEntity
import app.aldebex.family.data.EventEntity
import app.aldebex.family.data.FamilyDatabase
import app.aldebex.family.data.HealthEntity
import app.aldebex.family.data.LocationFixEntity
import app.aldebex.family.data.MessageEntity
import app.aldebex.family.data.ProposalEntity
import app.aldebex.family.data.SeniorEntity
import app.aldebex.family.data.SosEntity
import app.aldebex.family.data.ZoneEntity
import app.aldebex.model.Command
import app.aldebex.model.DeviceHealth
import app.aldebex.model.Event
import app.aldebex.model.FamilyMessage
import app.aldebex.model.LocationFix
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.model.SafeZone
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SosEvent
import app.aldebex.model.SosStatus
import app.aldebex.model.aldebexJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

/**
 * Room-backed [FamilyCache]. Each row stores its model as JSON.
 *
 * Decoding failures are treated as a corrupt row and skipped rather than crashing
 * the read.
 */
class RoomFamilyCache(private val db: FamilyDatabase) : FamilyCache {

    /**
     * Fetched once at construction, so every method in the class goes through the same DAO
     * instance.
     */
    private val dao: CacheDao = db.cache()
    private val json = aldebexJson

    /**
     * Each row builder funnels its model through here, so all rows are encoded with the same JSON
     * configuration that decode later reads back.
     */
    private fun <T> encode(s: KSerializer<T>, v: T): String = json.encodeToString(s, v)
    /**
     * Any exception thrown while parsing, such as malformed text or a missing required field,
     * becomes null. The mapNotNull calls in the read methods then silently drop that row instead
     * of failing the whole list.
     */
    internal fun <T> decode(s: KSerializer<T>, text: String): T? = runCatching { json.decodeFromString(s, text) }.getOrNull()

    // ── seniors ──────────────────────────────────────────────────────────────
    private fun seniorRow(s: SeniorSummary, position: Int) = SeniorEntity(s.seniorId, position, encode(SeniorSummary.serializer(), s), System.currentTimeMillis())
    /**
     * Each emission re-decodes every row. distinctUntilChanged compares the decoded lists, so a
     * re-query that yields an equal list is not passed downstream.
     */
    override fun seniors(): Flow<List<SeniorSummary>> = dao.seniors().map { rows -> rows.mapNotNull { decode(SeniorSummary.serializer(), it.json) } }.distinctUntilChanged()
    override suspend fun seniorsNow(): List<SeniorSummary> = dao.seniorsNow().mapNotNull { decode(SeniorSummary.serializer(), it.json) }
    /**
     * Positions follow list order, so the first senior gets 0, the second 1, and so on, which
     * preserves the caller's ordering in the stored rows.
     */
    override suspend fun replaceSeniors(seniors: List<SeniorSummary>) = dao.replaceSeniors(seniors.mapIndexed { i, s -> seniorRow(s, i) })
    override suspend fun upsertSenior(senior: SeniorSummary) {
        // Reads every stored senior row to find the existing one, so an update keeps its slot in
        // the order instead of moving to the end.
        val existing = dao.seniorsNow().firstOrNull { it.seniorId == senior.seniorId }
        // A new senior is placed after the current highest position. With max 4 it gets 5, and
        // when no rows exist maxPosition is null, so -1 + 1 gives position 0.
        val pos = existing?.position ?: ((dao.maxPosition() ?: -1) + 1)
        dao.upsertSeniors(listOf(seniorRow(senior, pos)))
    }
    override suspend fun removeSenior(seniorId: String) = dao.deleteSenior(seniorId)

    // ── events ───────────────────────────────────────────────────────────────
    private fun eventRow(e: Event) = EventEntity(e.id, e.seniorId, e.at, e.category.name, encode(Event.serializer(), e))
    /**
     * Uses the same decode, drop and dedupe pipeline as seniors(). Ordering of the list comes
     * entirely from the DAO query.
     */
    override fun events(seniorId: String): Flow<List<Event>> = dao.events(seniorId).map { rows -> rows.mapNotNull { decode(Event.serializer(), it.json) } }.distinctUntilChanged()
    override suspend fun upsertEvents(seniorId: String, events: List<Event>) = dao.upsertEvents(events.map { eventRow(it) })
    override suspend fun replaceEvents(seniorId: String, events: List<Event>) = dao.replaceEvents(seniorId, events.map { eventRow(it) })
    /**
     * Both the since bound and the encoded rows are passed straight to the DAO, which decides
     * which existing rows the replacement covers.
     */
    override suspend fun replaceEventsSince(seniorId: String, since: Long, events: List<Event>) = dao.replaceEventsSince(seniorId, since, events.map { eventRow(it) })

    // ── trail ────────────────────────────────────────────────────────────────
    private fun fixRow(seniorId: String, f: LocationFix) = LocationFixEntity(seniorId, f.at, encode(LocationFix.serializer(), f))
    override fun trail(seniorId: String): Flow<List<LocationFix>> = dao.trail(seniorId).map { rows -> rows.mapNotNull { decode(LocationFix.serializer(), it.json) } }.distinctUntilChanged()
    override suspend fun replaceTrail(seniorId: String, fixes: List<LocationFix>) = dao.replaceTrail(seniorId, fixes.map { fixRow(seniorId, it) })
    /**
     * The fix is written before pruning, so the new point is always in the table when the cutoff
     * is applied.
     */
    override suspend fun appendFix(seniorId: String, fix: LocationFix) {
        dao.upsertFixes(listOf(fixRow(seniorId, fix)))
        // The cutoff is measured from the new fix's own timestamp, not the device clock. For
        // example, fix.at = 100,000,000 gives a cutoff of 13,600,000, since the window is
        // 86,400,000 ms.
        dao.pruneTrail(seniorId, fix.at - TRAIL_WINDOW_MS) // keep the last 24 h
    }

    // ── zones ────────────────────────────────────────────────────────────────
    private fun zoneRow(z: SafeZone) = ZoneEntity(z.id, z.seniorId, z.name, encode(SafeZone.serializer(), z))
    override fun zones(seniorId: String): Flow<List<SafeZone>> = dao.zones(seniorId).map { rows -> rows.mapNotNull { decode(SafeZone.serializer(), it.json) } }.distinctUntilChanged()
    override suspend fun replaceZones(seniorId: String, zones: List<SafeZone>) = dao.replaceZones(seniorId, zones.map { zoneRow(it) })
    override suspend fun upsertZone(zone: SafeZone) = dao.upsertZones(listOf(zoneRow(zone)))
    override suspend fun deleteZone(zoneId: String) = dao.deleteZone(zoneId)

    // ── proposals ────────────────────────────────────────────────────────────
    private fun proposalRow(p: Proposal) = ProposalEntity(p.id, p.seniorId, p.createdAt, p.status.name, encode(Proposal.serializer(), p))
    /**
     * The status list is built from every ProposalStatus entry, so the query always receives the
     * complete set of names rather than a subset.
     */
    override fun proposals(seniorId: String): Flow<List<Proposal>> = dao.proposals(seniorId, ProposalStatus.entries.map { it.name }).map { rows -> rows.mapNotNull { decode(Proposal.serializer(), it.json) } }.distinctUntilChanged()
    override suspend fun replaceProposals(seniorId: String, proposals: List<Proposal>) = dao.replaceProposals(seniorId, proposals.map { proposalRow(it) })
    override suspend fun upsertProposal(proposal: Proposal) = dao.upsertProposals(listOf(proposalRow(proposal)))

    // ── messages ─────────────────────────────────────────────────────────────
    private fun messageRow(m: FamilyMessage) = MessageEntity(m.id, m.seniorId, m.createdAt, encode(FamilyMessage.serializer(), m))
    override fun messages(seniorId: String): Flow<List<FamilyMessage>> = dao.messages(seniorId).map { rows -> rows.mapNotNull { decode(FamilyMessage.serializer(), it.json) } }.distinctUntilChanged()
    override suspend fun replaceMessages(seniorId: String, messages: List<FamilyMessage>) = dao.replaceMessages(seniorId, messages.map { messageRow(it) })
    override suspend fun upsertMessage(message: FamilyMessage) = dao.upsertMessages(listOf(messageRow(message)))
    override suspend fun upsertMessages(messages: List<FamilyMessage>) = dao.upsertMessages(messages.map { messageRow(it) })

    // ── config (singleton-ish) ───────────────────────────────────────────────
    override fun config(seniorId: String): Flow<SeniorConfigView?> =
        dao.config(seniorId).map { row -> row?.let { decode(SeniorConfigView.serializer(), it.json) } }.distinctUntilChanged()
    /**
     * The config version is stored as its own column next to the JSON, so the DAO can use it
     * without decoding the model.
     */
    override suspend fun putConfig(seniorId: String, config: SeniorConfigView) =
        dao.putConfig(ConfigEntity(seniorId, config.version, encode(SeniorConfigView.serializer(), config)))

    // ── sos ──────────────────────────────────────────────────────────────────
    private fun sosRow(s: SosEvent) = SosEntity(s.id, s.seniorId, s.raisedAt, s.status.name, encode(SosEvent.serializer(), s))
    /**
     * As with proposals, every SosStatus name is passed in, and the row's status column holds
     * status.name as written by sosRow.
     */
    override fun sos(seniorId: String): Flow<List<SosEvent>> = dao.sos(seniorId, SosStatus.entries.map { it.name }).map { rows -> rows.mapNotNull { decode(SosEvent.serializer(), it.json) } }.distinctUntilChanged()
    override suspend fun upsertSos(sos: SosEvent) = dao.upsertSos(listOf(sosRow(sos)))
    override suspend fun upsertSosList(list: List<SosEvent>) = dao.upsertSos(list.map { sosRow(it) })
    override suspend fun replaceSos(seniorId: String, list: List<SosEvent>) = dao.replaceSos(seniorId, list.map { sosRow(it) })

    // ── commands ─────────────────────────────────────────────────────────────
    private fun commandRow(c: Command) = CommandEntity(c.id, c.seniorId, c.type.name, c.createdAt, encode(Command.serializer(), c))
    override fun commands(seniorId: String): Flow<List<Command>> = dao.commands(seniorId).map { rows -> rows.mapNotNull { decode(Command.serializer(), it.json) } }.distinctUntilChanged()
    override suspend fun upsertCommand(command: Command) = dao.upsertCommands(listOf(commandRow(command)))
    override suspend fun upsertCommands(commands: List<Command>) = dao.upsertCommands(commands.map { commandRow(it) })
    override suspend fun replaceCommands(seniorId: String, commands: List<Command>) = dao.replaceCommands(seniorId, commands.map { commandRow(it) })

    // ── health ───────────────────────────────────────────────────────────────
    override fun health(seniorId: String): Flow<DeviceHealth?> =
        dao.health(seniorId).map { row -> row?.let { decode(DeviceHealth.serializer(), it.json) } }.distinctUntilChanged()
    /**
     * Rows are keyed only by the health model's seniorId, so each put supersedes what the DAO
     * holds for that senior.
     */
    override suspend fun putHealth(health: DeviceHealth) =
        dao.putHealth(HealthEntity(health.seniorId, encode(DeviceHealth.serializer(), health)))

    // ── clear ────────────────────────────────────────────────────────────────
    override suspend fun clearSenior(seniorId: String) = dao.clearSenior(seniorId)
    /**
     * Switched to Dispatchers.IO because Room's clearAllTables must not run on the main thread.
     * Unlike clearSenior, this wipes every table in the database, not only the cache rows for one
     * senior.
     */
    override suspend fun clearAll() = withContext(Dispatchers.IO) { db.clearAllTables() }

    /**
     * The constant works out to 24 × 60 × 60 × 1000 = 86,400,000 ms. appendFix subtracts it from
     * each new fix's time to get the prune cutoff.
     */
    companion object {
        /** Trail window kept locally, per senior. */
        const val TRAIL_WINDOW_MS = 24L * 60 * 60 * 1000
    }
}
