/*
 * Declares the contract for the family app's local store, keyed per senior by a string id. Every
 * kind of data is read through a method returning a Flow and written through suspend functions.
 * Collections have up to three write forms: upsert one item, upsert a list, or replace a senior's
 * whole set. Config and health are single nullable values, and the trail grows one fix at a time
 * or is replaced whole.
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

/**
 * Durable local store for the family app.
 * Reads are [Flow]s so observers stay current with the cached data; writes are suspend functions.
 */
interface FamilyCache {
    // Seniors
    fun seniors(): Flow<List<SeniorSummary>>
    /**
     * Suspends and returns a single list rather than a Flow, for callers that need the current
     * senior list once instead of observing it.
     */
    suspend fun seniorsNow(): List<SeniorSummary>
    suspend fun upsertSenior(senior: SeniorSummary)
    suspend fun replaceSeniors(seniors: List<SeniorSummary>)

    // Per-senior, id-keyed collections (observed + replaced as a set)
    fun zones(seniorId: String): Flow<List<SafeZone>>
    suspend fun replaceZones(seniorId: String, zones: List<SafeZone>)
    suspend fun upsertZone(zone: SafeZone)

    fun events(seniorId: String): Flow<List<Event>>
    suspend fun replaceEvents(seniorId: String, events: List<Event>)
    /** Replaces only events at/after [since], keeping older cached history. */
    suspend fun replaceEventsSince(seniorId: String, since: Long, events: List<Event>)
    /**
     * Unlike the single-item upserts of zones, proposals and commands, this takes the senior id
     * alongside the events.
     */
    suspend fun upsertEvents(seniorId: String, events: List<Event>)

    fun proposals(seniorId: String): Flow<List<Proposal>>
    suspend fun replaceProposals(seniorId: String, proposals: List<Proposal>)
    suspend fun upsertProposal(proposal: Proposal)

    fun commands(seniorId: String): Flow<List<Command>>
    suspend fun upsertCommand(command: Command)
    suspend fun upsertCommands(commands: List<Command>)
    suspend fun replaceCommands(seniorId: String, commands: List<Command>)

    fun messages(seniorId: String): Flow<List<FamilyMessage>>
    suspend fun upsertMessage(message: FamilyMessage)
    suspend fun upsertMessages(messages: List<FamilyMessage>)
    suspend fun replaceMessages(seniorId: String, messages: List<FamilyMessage>)


    fun sos(seniorId: String): Flow<List<SosEvent>>
    suspend fun upsertSos(sos: SosEvent)
    suspend fun upsertSosList(list: List<SosEvent>)
    suspend fun replaceSos(seniorId: String, list: List<SosEvent>)

    // Singletons + append-only
    fun config(seniorId: String): Flow<SeniorConfigView?>
    suspend fun putConfig(seniorId: String, config: SeniorConfigView)

    fun health(seniorId: String): Flow<DeviceHealth?>
    suspend fun putHealth(health: DeviceHealth)

    fun trail(seniorId: String): Flow<List<LocationFix>>
    suspend fun appendFix(seniorId: String, fix: LocationFix)
    /**
     * appendFix adds one fix at a time, while this takes a whole list of fixes for a senior.
     */
    suspend fun replaceTrail(seniorId: String, fixes: List<LocationFix>)

    // Deletions
    suspend fun deleteZone(zoneId: String)

    suspend fun removeSenior(seniorId: String)

    suspend fun clearSenior(seniorId: String)

    suspend fun clearAll()
}
