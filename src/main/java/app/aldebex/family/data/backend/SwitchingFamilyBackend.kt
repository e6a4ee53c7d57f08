/*
 * Routes every family-app backend operation to either a remote backend or an optional demo
 * backend, according to the stored settings. Each suspend call reads the settings afresh through
 * resolveBackend, which also copies the base-URL override into the shared provider before
 * delegating. The exposed flows follow a derived active backend and switch through flatMapLatest,
 * so the old backend's stream is dropped when the mode flips. Realtime attachment is kept apart in
 * current and realtimeWanted, and it changes only through startRealtime, stopRealtime and
 * onModeChanged, never directly from the settings flow.
 */
package app.aldebex.family.data.backend

import app.aldebex.family.data.settings.SettingsStore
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
import app.aldebex.network.MutableBaseUrlProvider
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlin.jvm.Volatile

/**
 * The [FamilyBackend] the app injects. Each call routes to [demo] when demo mode is on in
 * [SettingsStore] and a demo backend exists, otherwise to [remote]; the stored base-URL override
 * is applied to [baseUrl] before every call.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SwitchingFamilyBackend(
    internal val remote: FamilyBackend,
    internal val demo: FamilyBackend?,
    private val settings: SettingsStore,
    private val baseUrl: MutableBaseUrlProvider,
) : FamilyBackend {

    // The backend the realtime stream is currently attached to; changed by [onModeChanged].
    @Volatile private var current: FamilyBackend? = null
    /**
     * Remembers whether the caller asked for realtime, so onModeChanged knows whether to start the
     * backend it switches to; it is volatile so a write on one thread is seen on others.
     */
    @Volatile private var realtimeWanted = false

    /**
     * True only when demo mode is set and a demo backend was supplied. distinctUntilChanged means
     * a settings emission that changes something else, such as the base-URL override, does not
     * make the flows below resubscribe.
     */
    private val useDemo: Flow<Boolean> =
        settings.settings.map { it.demoMode && demo != null }.distinctUntilChanged()

    /**
     * Maps each distinct mode value to a backend instance; with no demo backend this always yields
     * remote.
     */
    private val active: Flow<FamilyBackend> =
        useDemo.map { if (it && demo != null) demo else remote }

    /** Whether calls currently route to the demo backend. */
    val demoActive: Flow<Boolean> = useDemo

    /**
     * flatMapLatest cancels collection from the previous backend when active emits. The outer
     * distinctUntilChanged keeps a switch between two backends that both report the same login
     * state from emitting twice.
     */
    override val loggedIn: Flow<Boolean> =
        active.flatMapLatest { it.loggedIn }.distinctUntilChanged()
    override val sessionExpired: Flow<Unit> = active.flatMapLatest { it.sessionExpired }
    /**
     * Unlike loggedIn, these streams are not deduplicated; after a switch only the newly active
     * backend's items arrive.
     */
    override val envelopes: Flow<RealtimeEnvelope> = active.flatMapLatest { it.envelopes }
    override val connected: Flow<Unit> = active.flatMapLatest { it.connected }
    override val liveState: Flow<LiveState> = active.flatMapLatest { it.liveState }

    /**
     * Whether realtime is attached to the demo backend, as [onModeChanged] last set it; use
     * demoActive or isDemoActive for the routing of calls.
     */
    override val isDemo: Boolean
        get() = current?.isDemo == true

    /** Reads the current settings, applies the base-URL override and picks the backend. */
    private suspend fun resolveBackend(): FamilyBackend {
        // Read on every call, so a mode change takes effect on the next call without waiting for
        // the flows.
        val s = settings.current()
        // Written before choosing, and even when demo is chosen, so the provider holds the stored
        // override whenever the next call runs.
        baseUrl.override = s.baseUrlOverride
        return if (s.demoMode && demo != null) demo else remote
    }

    /**
     * Sets the flag before attaching, so a later onModeChanged starts realtime on the backend it
     * switches to.
     */
    override fun startRealtime() {
        realtimeWanted = true
        // Attach to the current backend, defaulting to [remote] when none is set yet.
        val backend = current ?: remote.also { current = it }
        backend.startRealtime()
    }

    override fun stopRealtime() {
        realtimeWanted = false
        // Stops both backends rather than only current, so neither keeps running. current is left
        // as it is, and the next startRealtime reattaches to the same one.
        remote.stopRealtime()
        demo?.stopRealtime()
    }

    /** Switch the realtime subscription to the backend matching [demoMode]. No-op if it's the
     *  same backend; the new one is only started while realtime is wanted. */
    fun onModeChanged(demoMode: Boolean) {
        // Demo mode without a demo backend falls back to remote; for example, with demo null and
        // demoMode true, next is remote.
        val next = if (demoMode) (demo ?: remote) else remote
        // Identity check, so a repeated call with the same mode does nothing; the first call with
        // current still null always proceeds.
        if (next === current) return
        // Stops the old backend before replacing it, so two realtime streams never run at once
        // from this switch.
        current?.stopRealtime()
        current = next
        if (realtimeWanted) next.startRealtime()
    }

    /**
     * Takes one value from the settings-derived flow, so it reflects stored settings rather than
     * which backend realtime is attached to.
     */
    suspend fun isDemoActive(): Boolean = useDemo.first()

    /**
     * Every call below resolves the backend when it starts; a call already in progress stays on
     * that backend even if the mode changes meanwhile.
     */
    override suspend fun appConfig() = resolveBackend().appConfig()
    override suspend fun requestOtp(phone: String) = resolveBackend().requestOtp(phone)
    override suspend fun verifyOtp(request: OtpVerifyRequest) = resolveBackend().verifyOtp(request)
    override suspend fun registerWithPassword(request: PasswordRegisterRequest) = resolveBackend().registerWithPassword(request)
    override suspend fun loginWithPassword(request: PasswordLoginRequest) = resolveBackend().loginWithPassword(request)
    override suspend fun changePassword(request: PasswordChangeRequest) = resolveBackend().changePassword(request)
    override suspend fun logout() = resolveBackend().logout()

    override suspend fun me() = resolveBackend().me()
    override suspend fun updateMe(request: UpdateMeRequest) = resolveBackend().updateMe(request)
    override suspend fun seniors() = resolveBackend().seniors()
    override suspend fun claimLink(request: LinkClaimRequest) = resolveBackend().claimLink(request)
    override suspend fun leaveLink(linkId: String) = resolveBackend().leaveLink(linkId)
    override suspend fun createSetupPack(request: SetupPackRequest) = resolveBackend().createSetupPack(request)
    override suspend fun setupPacks() = resolveBackend().setupPacks()

    override suspend fun status(seniorId: String) = resolveBackend().status(seniorId)
    override suspend fun health(seniorId: String) = resolveBackend().health(seniorId)
    override suspend fun config(seniorId: String) = resolveBackend().config(seniorId)

    override suspend fun location(seniorId: String) = resolveBackend().location(seniorId)
    /**
     * The nullable bounds are passed unchanged, leaving the delegate to decide what a missing
     * since or until means.
     */
    override suspend fun locationHistory(seniorId: String, since: Long?, until: Long?) =
        resolveBackend().locationHistory(seniorId, since, until)
    override suspend fun zones(seniorId: String) = resolveBackend().zones(seniorId)
    override suspend fun createZone(seniorId: String, zone: SafeZoneUpsert) = resolveBackend().createZone(seniorId, zone)
    override suspend fun updateZone(seniorId: String, zoneId: String, zone: SafeZoneUpsert) =
        resolveBackend().updateZone(seniorId, zoneId, zone)
    override suspend fun deleteZone(seniorId: String, zoneId: String) = resolveBackend().deleteZone(seniorId, zoneId)
    /**
     * The category set, cursor and limit go straight through, so paging cursors from one backend
     * are only meaningful to that same backend.
     */
    override suspend fun events(seniorId: String, categories: Set<EventCategory>, cursor: String?, limit: Int?) =
        resolveBackend().events(seniorId, categories, cursor, limit)

    override suspend fun sendCommand(seniorId: String, request: CreateCommandRequest) =
        resolveBackend().sendCommand(seniorId, request)
    override suspend fun command(seniorId: String, commandId: String) = resolveBackend().command(seniorId, commandId)
    override suspend fun commands(seniorId: String, cursor: String?, limit: Int?) =
        resolveBackend().commands(seniorId, cursor, limit)
    override suspend fun cancelCommand(seniorId: String, commandId: String) = resolveBackend().cancelCommand(seniorId, commandId)

    override suspend fun propose(seniorId: String, request: CreateProposalRequest) = resolveBackend().propose(seniorId, request)
    override suspend fun proposals(seniorId: String, status: ProposalStatus?) = resolveBackend().proposals(seniorId, status)
    override suspend fun cancelProposal(seniorId: String, proposalId: String) = resolveBackend().cancelProposal(seniorId, proposalId)

    override suspend fun sendMessage(seniorId: String, request: SendMessageRequest) = resolveBackend().sendMessage(seniorId, request)
    override suspend fun messages(seniorId: String, cursor: String?, limit: Int?) =
        resolveBackend().messages(seniorId, cursor, limit)
    override suspend fun sosHistory(seniorId: String, cursor: String?, limit: Int?) =
        resolveBackend().sosHistory(seniorId, cursor, limit)
    override suspend fun ackSos(seniorId: String, sosId: String, request: AckSosRequest) =
        resolveBackend().ackSos(seniorId, sosId, request)
    override suspend fun resolveSos(seniorId: String, sosId: String, request: ResolveSosRequest) =
        resolveBackend().resolveSos(seniorId, sosId, request)

    override suspend fun media(seniorId: String, purpose: MediaPurpose?, cursor: String?, limit: Int?) =
        resolveBackend().media(seniorId, purpose, cursor, limit)
    /**
     * The byte array and file name are handed to whichever backend is resolved at call time,
     * including the demo one.
     */
    override suspend fun upload(meta: MediaUploadMeta, bytes: ByteArray, fileName: String) =
        resolveBackend().upload(meta, bytes, fileName)
    override suspend fun download(mediaId: String) = resolveBackend().download(mediaId)
}
