/*
 * Declares every operation the family app performs against its data source, from sign-in through
 * per-senior monitoring to device setup. A few non-suspending members expose state as Flows and
 * turn the realtime feed on and off. Every other call is a suspend function. Most calls about one
 * senior take a seniorId string as their first argument. The listing calls for events, media,
 * messages, commands and SOS history return a Page and accept optional cursor and limit arguments.
 */
package app.aldebex.family.data.backend

import app.aldebex.model.AckSosRequest
import app.aldebex.model.AppConfig
import app.aldebex.model.Command
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.DeviceHealth
import app.aldebex.model.Event
import app.aldebex.model.EventCategory
import app.aldebex.model.FamilyAuthResponse
import app.aldebex.model.FamilyMessage
import app.aldebex.model.FamilyUser
import app.aldebex.model.Link
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.LocationHistory
import app.aldebex.model.LocationSummary
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaPurpose
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.OtpRequested
import app.aldebex.model.OtpVerifyRequest
import app.aldebex.model.Page
import app.aldebex.model.PasswordChangeRequest
import app.aldebex.model.PasswordLoginRequest
import app.aldebex.model.PasswordRegisterRequest
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.model.RealtimeEnvelope
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SafeZone
import app.aldebex.model.SafeZoneUpsert
import app.aldebex.model.SendMessageRequest
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SetupPackCreated
import app.aldebex.model.SetupPackRequest
import app.aldebex.model.SetupPackSummary
import app.aldebex.model.SosEvent
import app.aldebex.model.StatusSummary
import app.aldebex.model.UpdateMeRequest
import app.aldebex.network.ApiResult

import kotlinx.coroutines.flow.Flow

/**
 * The data-access contract for the family app. Calls return their outcome
 * wrapped in [ApiResult].
 */
interface FamilyBackend {
    /**
     * Unlike the members below, this is a plain property rather than a Flow, so callers read its
     * current value directly.
     */
    val isDemo: Boolean
    val loggedIn: Flow<Boolean>
    val envelopes: Flow<RealtimeEnvelope>
    /**
     * Both this and connected are Flow<Unit>, so an emitted element carries no data and only
     * signals that the event occurred.
     */
    val sessionExpired: Flow<Unit>
    /**
     * Emits LiveState values, which are exactly STOPPED, CONNECTING, CONNECTED and RETRYING.
     */
    val liveState: Flow<LiveState>
    val connected: Flow<Unit>

    /**
     * These two are not suspend functions, so they can be called from code that is not running in
     * a coroutine.
     */
    fun startRealtime()
    fun stopRealtime()

    suspend fun requestOtp(phone: String): ApiResult<OtpRequested>
    /**
     * verifyOtp and the two password calls all yield a FamilyAuthResponse, so callers can handle a
     * successful sign-in the same way whichever route was used.
     */
    suspend fun verifyOtp(request: OtpVerifyRequest): ApiResult<FamilyAuthResponse>
    suspend fun loginWithPassword(request: PasswordLoginRequest): ApiResult<FamilyAuthResponse>
    suspend fun registerWithPassword(request: PasswordRegisterRequest): ApiResult<FamilyAuthResponse>
    suspend fun logout(): ApiResult<Unit>

    suspend fun me(): ApiResult<FamilyUser>
    suspend fun updateMe(request: UpdateMeRequest): ApiResult<FamilyUser>
    suspend fun changePassword(request: PasswordChangeRequest): ApiResult<Unit>

    suspend fun seniors(): ApiResult<List<SeniorSummary>>
    suspend fun status(seniorId: String): ApiResult<StatusSummary>
    suspend fun location(seniorId: String): ApiResult<LocationSummary>
    /**
     * since and until both default to null, so a caller may give either bound, both or neither.
     */
    suspend fun locationHistory(seniorId: String, since: Long? = null, until: Long? = null): ApiResult<LocationHistory>

    suspend fun zones(seniorId: String): ApiResult<List<SafeZone>>
    suspend fun createZone(seniorId: String, zone: SafeZoneUpsert): ApiResult<SafeZone>
    suspend fun updateZone(seniorId: String, zoneId: String, zone: SafeZoneUpsert): ApiResult<SafeZone>
    suspend fun deleteZone(seniorId: String, zoneId: String): ApiResult<Unit>

    /**
     * categories defaults to an empty set, and cursor and limit default to null. By Kotlin's
     * rules, implementations inherit these defaults and cannot declare their own.
     */
    suspend fun events(
        seniorId: String,
        categories: Set<EventCategory> = emptySet(),
        cursor: String? = null,
        limit: Int? = null,
    ): ApiResult<Page<Event>>

    /**
     * The file arrives as raw bytes with its name and MediaUploadMeta passed separately. download,
     * by contrast, fetches bytes by mediaId alone, with no seniorId.
     */
    suspend fun upload(meta: MediaUploadMeta, bytes: ByteArray, fileName: String): ApiResult<MediaMeta>
    suspend fun media(
        seniorId: String,
        purpose: MediaPurpose? = null,
        cursor: String? = null,
        limit: Int? = null,
    ): ApiResult<Page<MediaMeta>>
    suspend fun download(mediaId: String): ApiResult<ByteArray>

    suspend fun messages(
        seniorId: String,
        cursor: String? = null,
        limit: Int? = null,
    ): ApiResult<Page<FamilyMessage>>
    suspend fun sendMessage(seniorId: String, request: SendMessageRequest): ApiResult<FamilyMessage>

    suspend fun sendCommand(seniorId: String, request: CreateCommandRequest): ApiResult<Command>
    /**
     * command and cancelCommand identify one command by seniorId plus commandId, and both return
     * the resulting Command.
     */
    suspend fun command(seniorId: String, commandId: String): ApiResult<Command>
    suspend fun commands(
        seniorId: String,
        cursor: String? = null,
        limit: Int? = null,
    ): ApiResult<Page<Command>>
    suspend fun cancelCommand(seniorId: String, commandId: String): ApiResult<Command>

    suspend fun propose(seniorId: String, request: CreateProposalRequest): ApiResult<Proposal>
    /**
     * Unlike the other listings, this returns a plain List rather than a Page and takes no cursor.
     * status is nullable and defaults to null.
     */
    suspend fun proposals(seniorId: String, status: ProposalStatus? = null): ApiResult<List<Proposal>>
    suspend fun cancelProposal(seniorId: String, proposalId: String): ApiResult<Proposal>

    suspend fun sosHistory(
        seniorId: String,
        cursor: String? = null,
        limit: Int? = null,
    ): ApiResult<Page<SosEvent>>
    /**
     * The request defaults to an AckSosRequest built with no arguments, so callers may omit it.
     * resolveSos has no such default and always needs an explicit ResolveSosRequest.
     */
    suspend fun ackSos(
        seniorId: String,
        sosId: String,
        request: AckSosRequest = AckSosRequest(),
    ): ApiResult<SosEvent>
    suspend fun resolveSos(
        seniorId: String,
        sosId: String,
        request: ResolveSosRequest,
    ): ApiResult<SosEvent>

    suspend fun health(seniorId: String): ApiResult<DeviceHealth>

    /**
     * Neither setup-pack call takes a seniorId.
     */
    suspend fun setupPacks(): ApiResult<List<SetupPackSummary>>
    suspend fun createSetupPack(request: SetupPackRequest): ApiResult<SetupPackCreated>

    suspend fun config(seniorId: String): ApiResult<SeniorConfigView>
    /**
     * Unlike config above, this takes no seniorId.
     */
    suspend fun appConfig(): ApiResult<AppConfig>

    suspend fun claimLink(request: LinkClaimRequest): ApiResult<Link>
    suspend fun leaveLink(linkId: String): ApiResult<Unit>
}
