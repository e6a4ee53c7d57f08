/*
 * Keeps the family app's cached data in memory, with one MutableStateFlow per kind of record: a
 * roster list, plus maps keyed either by senior id or by record id. Reads map the whole state down
 * to one senior's slice and drop repeats with distinctUntilChanged, so collectors see a new list
 * only when that slice changes. Writes go through update, a compare-and-set loop that reruns its
 * lambda when another writer got in first, so each lambda must depend only on the map it is given.
 * Replace methods swap one senior's slice, upsert methods merge by id, and clearSenior and
 * clearAll remove data.
 */
package app.aldebex.family.data.cache

import app.aldebex.model.Command
import app.aldebex.model.DeviceHealth
import app.aldebex.model.Event
import app.aldebex.model.FamilyMessage
import app.aldebex.model.LocationFix
import app.aldebex.model.Proposal
import app.aldebex.model.SafeZone
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SosEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * An in-process [FamilyCache] backed by [MutableStateFlow] maps. Every write is an atomic
 * compare-and-set update of the relevant map, and the UI collects [Flow]s straight from here.
 *
 * [seniorsNow], [replaceSeniors], [upsertSenior] and [removeSenior] model the roster of seniors.
 * The per-senior flows ([zones], [proposals], [trail], …) are keyed by the `seniorId` they
 * accompany.
 */
class InMemoryFamilyCache : FamilyCache {

    /**
     * A list rather than a map, so roster order is insertion order and lookups by seniorId scan
     * the list.
     */
    private val seniorsState = MutableStateFlow<List<SeniorSummary>>(emptyList())
    /**
     * Outer key is seniorId and inner key is event id, so one senior's events can be read or
     * replaced without scanning the others.
     */
    private val eventsState = MutableStateFlow<Map<String, Map<String, Event>>>(emptyMap())
    /**
     * Outer key is seniorId and inner key is the fix timestamp.
     */
    private val trailState = MutableStateFlow<Map<String, Map<Long, LocationFix>>>(emptyMap())
    /**
     * This map and the next two are keyed by record id alone, so per-senior reads and replaces
     * filter on each record's seniorId field and scan every senior's records.
     */
    private val zonesState = MutableStateFlow<Map<String, SafeZone>>(emptyMap())
    private val proposalsState = MutableStateFlow<Map<String, Proposal>>(emptyMap())
    private val messagesState = MutableStateFlow<Map<String, FamilyMessage>>(emptyMap())
    /**
     * Keyed directly by seniorId, with at most one config per senior.
     */
    private val configState = MutableStateFlow<Map<String, SeniorConfigView>>(emptyMap())
    private val sosState = MutableStateFlow<Map<String, SosEvent>>(emptyMap())
    private val commandsState = MutableStateFlow<Map<String, Command>>(emptyMap())
    private val healthState = MutableStateFlow<Map<String, DeviceHealth>>(emptyMap())

    // --- Roster ---

    override fun seniors(): Flow<List<SeniorSummary>> = seniorsState

    /**
     * Returns the current snapshot without waiting for any pending flow collection.
     */
    override suspend fun seniorsNow(): List<SeniorSummary> = seniorsState.value

    override suspend fun replaceSeniors(seniors: List<SeniorSummary>) {
        // Plain assignment with no merge, so an upsertSenior that races with this call is lost if
        // this write lands last.
        seniorsState.value = seniors
    }

    override suspend fun upsertSenior(senior: SeniorSummary) {
        // With roster [A, B], upserting a changed A gives [A', B] and keeps its position, while
        // upserting C gives [A, B, C].
        seniorsState.update { current ->
            if (current.any { it.seniorId == senior.seniorId }) {
                current.map { if (it.seniorId == senior.seniorId) senior else it }
            } else {
                current + senior
            }
        }
    }

    override suspend fun removeSenior(seniorId: String) {
        // Does nothing when no summary has that id.
        seniorsState.update { current -> current.filterNot { it.seniorId == seniorId } }
    }

    // --- Events ---

    override fun events(seniorId: String): Flow<List<Event>> =
        eventsState.map { byId -> byId[seniorId].orEmpty().values.toList() }.distinctUntilChanged()

    override suspend fun upsertEvents(seniorId: String, events: List<Event>) {
        eventsState.update { byId ->
            val senior = byId[seniorId].orEmpty()
            // Stored events with the same id are overwritten by the batch, and if the batch
            // repeats an id, associateBy keeps the last one.
            val updated = senior + events.associateBy { it.id }
            byId + (seniorId to updated)
        }
    }

    override suspend fun replaceEvents(seniorId: String, events: List<Event>) {
        // Only this senior's inner map is swapped. An empty list leaves an empty entry rather than
        // removing the key, and events() emits an empty list either way.
        eventsState.update { byId -> byId + (seniorId to events.associateBy { it.id }) }
    }

    override suspend fun replaceEventsSince(seniorId: String, since: Long, events: List<Event>) {
        eventsState.update { byId ->
            val senior = byId[seniorId].orEmpty()
            // Events before since are kept and those at or after it are dropped, then the batch is
            // overlaid by id, as the Room cache does. With since = 100 and stored events at 90, 100
            // and 110, the event at 90 stays and 100 and 110 go unless the batch still holds them.
            val kept = senior.filterValues { it.at < since } + events.associateBy { it.id }
            byId + (seniorId to kept)
        }
    }

    // --- Trail ---

    override fun trail(seniorId: String): Flow<List<LocationFix>> =
        trailState.map { byId -> byId[seniorId].orEmpty().values.toList() }.distinctUntilChanged()

    override suspend fun replaceTrail(seniorId: String, fixes: List<LocationFix>) {
        // Fixes are keyed by their timestamp, so two fixes with the same at collapse into the
        // later one in the list. Unlike appendFix, this path applies no retention pruning.
        trailState.update { byId -> byId + (seniorId to fixes.associateBy { it.at }) }
    }

    override suspend fun appendFix(seniorId: String, fix: LocationFix) {
        trailState.update { byId ->
            val senior = byId[seniorId].orEmpty() + (fix.at to fix)
            // Drop anything older than the retention window so the map can't grow unbounded.
            val cutoff = fix.at - TRAIL_RETENTION_MS
            // The cutoff is measured from the incoming fix's time, not the clock. With fix.at =
            // 100_000_000, cutoff = 13_600_000, so a fix at exactly 13_600_000 stays and any
            // earlier one is dropped.
            val pruned = senior.filter { (at, _) -> at >= cutoff }
            byId + (seniorId to pruned)
        }
    }

    // --- Safe zones ---

    override fun zones(seniorId: String): Flow<List<SafeZone>> =
        zonesState.map { byId -> byId.values.filter { it.seniorId == seniorId } }.distinctUntilChanged()

    override suspend fun replaceZones(seniorId: String, zones: List<SafeZone>) {
        zonesState.update { byId ->
            val othersSeniors = byId.filterValues { it.seniorId != seniorId }
            // Every zone of this senior is removed first, including zones missing from the new
            // list, and then the list is added by zone id.
            othersSeniors + zones.associateBy { it.id }
        }
    }

    override suspend fun upsertZone(zone: SafeZone) {
        // The owning senior comes from the zone itself, and an existing zone with the same id is
        // replaced.
        zonesState.update { byId -> byId + (zone.id to zone) }
    }

    override suspend fun deleteZone(zoneId: String) {
        // Does nothing when the id is unknown.
        zonesState.update { byId -> byId - zoneId }
    }

    // --- Proposals ---

    override fun proposals(seniorId: String): Flow<List<Proposal>> =
        proposalsState.map { byId -> byId.values.filter { it.seniorId == seniorId } }.distinctUntilChanged()

    override suspend fun replaceProposals(seniorId: String, proposals: List<Proposal>) {
        proposalsState.update { byId ->
            val othersSeniors = byId.filterValues { it.seniorId != seniorId }
            // Same replace pattern as zones: this senior's proposals are dropped, then the list is
            // added by id.
            othersSeniors + proposals.associateBy { it.id }
        }
    }

    override suspend fun upsertProposal(proposal: Proposal) {
        proposalsState.update { byId -> byId + (proposal.id to proposal) }
    }

    // --- Messages ---

    override fun messages(seniorId: String): Flow<List<FamilyMessage>> =
        messagesState.map { byId -> byId.values.filter { it.seniorId == seniorId } }.distinctUntilChanged()

    override suspend fun replaceMessages(seniorId: String, messages: List<FamilyMessage>) {
        messagesState.update { byId ->
            val othersSeniors = byId.filterValues { it.seniorId != seniorId }
            // Same replace pattern, applied to messages.
            othersSeniors + messages.associateBy { it.id }
        }
    }

    override suspend fun upsertMessage(message: FamilyMessage) {
        messagesState.update { byId -> byId + (message.id to message) }
    }

    override suspend fun upsertMessages(messages: List<FamilyMessage>) {
        // Merges the batch in a single update, so collectors see one change instead of one per
        // message.
        messagesState.update { byId -> byId + messages.associateBy { it.id } }
    }

    // --- Config ---

    override fun config(seniorId: String): Flow<SeniorConfigView?> =
        configState.map { byId -> byId[seniorId] }.distinctUntilChanged()

    override suspend fun putConfig(seniorId: String, config: SeniorConfigView) {
        // Overwrites any earlier config. Entries are removed only by clearSenior or clearAll.
        configState.update { byId -> byId + (seniorId to config) }
    }

    // --- SOS ---

    override fun sos(seniorId: String): Flow<List<SosEvent>> =
        sosState.map { byId -> byId.values.filter { it.seniorId == seniorId } }.distinctUntilChanged()

    override suspend fun upsertSos(sos: SosEvent) {
        sosState.update { byId -> byId + (sos.id to sos) }
    }

    override suspend fun upsertSosList(list: List<SosEvent>) {
        sosState.update { byId -> byId + list.associateBy { it.id } }
    }

    override suspend fun replaceSos(seniorId: String, list: List<SosEvent>) {
        // Drops all of this senior's SOS events before adding the list, so an empty list clears
        // them.
        sosState.update { byId ->
            byId.filterValues { it.seniorId != seniorId } + list.associateBy { it.id }
        }
    }

    // --- Commands ---

    override fun commands(seniorId: String): Flow<List<Command>> =
        commandsState.map { byId -> byId.values.filter { it.seniorId == seniorId } }.distinctUntilChanged()

    override suspend fun upsertCommand(command: Command) {
        commandsState.update { byId -> byId + (command.id to command) }
    }

    override suspend fun upsertCommands(commands: List<Command>) {
        commandsState.update { byId -> byId + commands.associateBy { it.id } }
    }

    override suspend fun replaceCommands(seniorId: String, commands: List<Command>) {
        // Same replace-by-senior pattern as replaceSos.
        commandsState.update { byId ->
            byId.filterValues { it.seniorId != seniorId } + commands.associateBy { it.id }
        }
    }

    // --- Health ---

    override fun health(seniorId: String): Flow<DeviceHealth?> =
        healthState.map { byId -> byId[seniorId] }.distinctUntilChanged()

    override suspend fun putHealth(health: DeviceHealth) {
        // The key comes from health.seniorId, so the latest write replaces the previous health for
        // that senior.
        healthState.update { byId -> byId + (health.seniorId to health) }
    }

    // --- Lifecycle ---

    override suspend fun clearSenior(seniorId: String) {
        // Each store is updated separately, so a collector may see some kinds already cleared and
        // others not yet. The roster in seniorsState is left untouched.
        eventsState.update { it - seniorId }
        trailState.update { it - seniorId }
        zonesState.update { byId -> byId.filterValues { it.seniorId != seniorId } }
        proposalsState.update { byId -> byId.filterValues { it.seniorId != seniorId } }
        messagesState.update { byId -> byId.filterValues { it.seniorId != seniorId } }
        configState.update { it - seniorId }
        sosState.update { byId -> byId.filterValues { it.seniorId != seniorId } }
        commandsState.update { byId -> byId.filterValues { it.seniorId != seniorId } }
        healthState.update { it - seniorId }
    }

    override suspend fun clearAll() {
        // Plain assignments, with each state emitting its empty value to its own collectors in
        // turn.
        seniorsState.value = emptyList()
        eventsState.value = emptyMap()
        trailState.value = emptyMap()
        zonesState.value = emptyMap()
        proposalsState.value = emptyMap()
        messagesState.value = emptyMap()
        configState.value = emptyMap()
        sosState.value = emptyMap()
        commandsState.value = emptyMap()
        healthState.value = emptyMap()
    }

    private companion object {
        /** How much recent location history the cache retains per senior: one day. */
        const val TRAIL_RETENTION_MS = 24L * 60 * 60 * 1_000
    }
}
