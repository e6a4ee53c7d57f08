/*
 * Adapts the grouped AldebexApi endpoints (system, auth, me, family, media) and a RealtimeClient
 * to the FamilyBackend interface. Session state is exposed as flows: login comes from whether the
 * token store holds a value, expiry comes from the api's session events, and realtime envelopes,
 * connection signals and connection state come from the realtime client. The realtime socket runs
 * only between startRealtime and stopRealtime, and callers drive that lifecycle. Per-senior calls
 * take the senior id as their first argument and pass it on unchanged.
 */
package app.aldebex.family.data.backend

import app.aldebex.model.AckSosRequest
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.EventCategory
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.MediaPurpose
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.OtpVerifyRequest
import app.aldebex.model.PasswordChangeRequest
import app.aldebex.model.PasswordLoginRequest
import app.aldebex.model.PasswordRegisterRequest
import app.aldebex.model.ProposalStatus
import app.aldebex.model.RealtimeEnvelope
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SafeZoneUpsert
import app.aldebex.model.SendMessageRequest
import app.aldebex.model.SetupPackRequest
import app.aldebex.model.UpdateMeRequest
import app.aldebex.network.AldebexApi
import app.aldebex.network.RealtimeClient
import app.aldebex.network.SessionEvent
import app.aldebex.network.TokenStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

/**
 * Network-backed FamilyBackend. Every call is handed straight to AldebexApi or RealtimeClient, with
 * no caching, retry or error mapping at this layer, so failures reach callers exactly as the api
 * raises them. The token store is read only to derive loggedIn and is not kept as a field.
 */
class RemoteFamilyBackend(
    private val api: AldebexApi,
    private val realtime: RealtimeClient,
    tokens: TokenStore,
) : FamilyBackend {
    override val isDemo: Boolean = false
    /**
     * Emits true whenever the stored tokens are non-null. distinctUntilChanged drops repeats, so
     * replacing one token set with another keeps the flow at a single true until the value becomes
     * null.
     */
    override val loggedIn: Flow<Boolean> =
        tokens.tokens.map { it != null }.distinctUntilChanged()
    /**
     * Only Expired events pass the filter, and other SessionEvent kinds are dropped. Each expiry
     * becomes one Unit with no de-duplication, so two Expired events in a row produce two
     * emissions.
     */
    override val sessionExpired: Flow<Unit> =
        api.sessionEvents.filterIsInstance<SessionEvent.Expired>().map { Unit }
    /**
     * The same SharedFlow instances are exposed, so collectors here and any other collectors of
     * the realtime client share one stream instead of each getting its own.
     */
    override val envelopes: SharedFlow<RealtimeEnvelope> = realtime.envelopes
    override val connected: SharedFlow<Unit> = realtime.connected
    /**
     * The when is exhaustive over the four states. Connecting and WaitingToRetry are matched by
     * type and their data is dropped. Because there is no distinctUntilChanged, two Connecting
     * states in a row still emit CONNECTING twice.
     */
    override val liveState: Flow<LiveState> = realtime.state.map { s ->
        when (s) {
            RealtimeClient.State.Stopped -> LiveState.STOPPED
            is RealtimeClient.State.Connecting -> LiveState.CONNECTING
            RealtimeClient.State.Connected -> LiveState.CONNECTED
            is RealtimeClient.State.WaitingToRetry -> LiveState.RETRYING
        }
    }

    /**
     * No loggedIn check happens here, so starting realtime while logged out is passed straight to
     * the client.
     */
    override fun startRealtime() = realtime.start()
    override fun stopRealtime() = realtime.stop()

    // ---- Auth ----
    override suspend fun appConfig() = api.system.config()
    override suspend fun requestOtp(phone: String) = api.auth.requestOtp(phone)
    override suspend fun verifyOtp(request: OtpVerifyRequest) = api.auth.verifyOtp(request)
    override suspend fun registerWithPassword(request: PasswordRegisterRequest) =
        api.auth.registerWithPassword(request)
    override suspend fun loginWithPassword(request: PasswordLoginRequest) =
        api.auth.loginWithPassword(request)
    override suspend fun changePassword(request: PasswordChangeRequest) =
        api.auth.changePassword(request)
    /**
     * Token clearing does not happen here. loggedIn only turns false once the TokenStore value
     * becomes null.
     */
    override suspend fun logout() = api.auth.logout()

    // ---- Identity ----
    override suspend fun me() = api.me.me()
    override suspend fun updateMe(request: UpdateMeRequest) = api.me.updateMe(request)

    // ---- Linking ----
    override suspend fun seniors() = api.me.seniors()
    override suspend fun claimLink(request: LinkClaimRequest) = api.me.claimLink(request)
    override suspend fun leaveLink(linkId: String) = api.me.leaveLink(linkId)
    /**
     * No idempotency key is given, so each call is sent as a separate request even when a caller
     * repeats the same one. createZone, propose and resolveSos pass null in the same way.
     */
    override suspend fun createSetupPack(request: SetupPackRequest) =
        api.me.createSetupPack(request, idempotencyKey = null)
    override suspend fun setupPacks() = api.me.setupPacks()

    // ---- Senior read ----
    override suspend fun status(seniorId: String) = api.family.status(seniorId)
    override suspend fun health(seniorId: String) = api.family.health(seniorId)
    override suspend fun config(seniorId: String) = api.family.config(seniorId)
    override suspend fun location(seniorId: String) = api.family.location(seniorId)
    /**
     * Null since or until values are passed on as they are, and their meaning is left to the api.
     */
    override suspend fun locationHistory(seniorId: String, since: Long?, until: Long?) =
        api.family.locationHistory(seniorId, since, until)
    override suspend fun zones(seniorId: String) = api.family.zones(seniorId)
    override suspend fun createZone(seniorId: String, zone: SafeZoneUpsert) =
        api.family.createZone(seniorId, zone, idempotencyKey = null)
    override suspend fun updateZone(seniorId: String, zoneId: String, zone: SafeZoneUpsert) =
        api.family.updateZone(seniorId, zoneId, zone)
    override suspend fun deleteZone(seniorId: String, zoneId: String) =
        api.family.deleteZone(seniorId, zoneId)
    /**
     * The categories set, including an empty set, and the nullable cursor and limit go to the api
     * unchanged. Paging is done by feeding back whatever cursor the api returns.
     */
    override suspend fun events(
        seniorId: String,
        categories: Set<EventCategory>,
        cursor: String?,
        limit: Int?,
    ) = api.family.events(seniorId, categories, cursor, limit)

    // ---- Commands ----
    override suspend fun sendCommand(seniorId: String, request: CreateCommandRequest) =
        api.family.sendCommand(seniorId, request)
    override suspend fun command(seniorId: String, commandId: String) =
        api.family.command(seniorId, commandId)
    override suspend fun commands(seniorId: String, cursor: String?, limit: Int?) =
        api.family.commands(seniorId, cursor, limit)
    override suspend fun cancelCommand(seniorId: String, commandId: String) =
        api.family.cancelCommand(seniorId, commandId)

    // ---- Proposals ----
    override suspend fun propose(seniorId: String, request: CreateProposalRequest) =
        api.family.propose(seniorId, request, idempotencyKey = null)
    override suspend fun proposals(seniorId: String, status: ProposalStatus?) =
        api.family.proposals(seniorId, status)
    override suspend fun cancelProposal(seniorId: String, proposalId: String) =
        api.family.cancelProposal(seniorId, proposalId)

    // ---- Messages ----
    override suspend fun sendMessage(seniorId: String, request: SendMessageRequest) =
        api.family.sendMessage(seniorId, request)
    override suspend fun messages(seniorId: String, cursor: String?, limit: Int?) =
        api.family.messages(seniorId, cursor, limit)

    // ---- SOS ----
    override suspend fun sosHistory(seniorId: String, cursor: String?, limit: Int?) =
        api.family.sosHistory(seniorId, cursor, limit)
    override suspend fun ackSos(seniorId: String, sosId: String, request: AckSosRequest) =
        api.family.ackSos(seniorId, sosId, request)
    override suspend fun resolveSos(seniorId: String, sosId: String, request: ResolveSosRequest) =
        api.family.resolveSos(seniorId, sosId, request, idempotencyKey = null)

    // ---- Media ----
    override suspend fun media(
        seniorId: String,
        purpose: MediaPurpose?,
        cursor: String?,
        limit: Int?,
    ) = api.family.media(seniorId, purpose, cursor, limit)
    /**
     * The whole file is passed as one in-memory ByteArray, so the caller must load it fully before
     * uploading.
     */
    override suspend fun upload(meta: MediaUploadMeta, bytes: ByteArray, fileName: String) =
        api.media.upload(meta, bytes, fileName)
    override suspend fun download(mediaId: String) = api.media.download(mediaId)
}
