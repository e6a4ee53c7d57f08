/*
 * Stand-in for the Aldebex server (not the real one, which can't be had here): the in-memory world
 * behind StandInServer. Family calls come in through the server's routes; the senior's side, a
 * device that isn't here, is played from the console (StandInMain) or by a test through the
 * functions under "senior side". Every change is pushed to the members' realtime sockets.
 */
package app.aldebex.stub

import app.aldebex.engine.blueprint.ConfigApplier
import app.aldebex.engine.blueprint.ConfigApplyResult
import app.aldebex.family.core.Geo
import app.aldebex.model.*
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.channels.SendChannel

/** An error answer: written as application/problem+json by the server. */
class Problem(
    val status: Int,
    val code: String,
    val scope: Scope? = null,
    val errors: List<FieldError> = emptyList(),
) : Exception(code) {
    val details get() = ProblemDetails.of(status, code, code).copy(errors = errors, requiredScope = scope)
}

fun fail(status: Int, code: String, scope: Scope? = null, errors: List<FieldError> = emptyList()): Nothing =
    throw Problem(status, code, scope, errors)

class StandInWorld(
    private val log: (String) -> Unit = ::println,
    private val now: () -> Long = System::currentTimeMillis,
) {
    class Account(var user: FamilyUser, var password: String?)

    class Senior(val id: String, val displayName: String, val code: String, var fix: LocationFix) {
        var online = true
        /** The phone's battery and the checks of its setup, as it last reported them. */
        var battery = 100
        var charging = false
        var setupHealth = SetupHealth(SetupCheck.entries.map { SetupHealthItem(it, CheckState.OK) })
        var config = SeniorConfig(version = 1)
        val links = mutableListOf<Link>()
        val zones = mutableListOf<SafeZone>()
        val events = mutableListOf<Event>()
        val commands = mutableListOf<Command>()
        val proposals = mutableListOf<Proposal>()
        val messages = mutableListOf<FamilyMessage>()
        val sos = mutableListOf<SosEvent>()
        val media = mutableListOf<MediaMeta>()
        val trail = mutableListOf<LocationFix>()
        val talkAsks = mutableSetOf<Pair<String, Scope>>()
    }

    class Talk(var session: TalkSession, val token: String, var voice: SendChannel<TalkSignal>? = null) {
        var framesIn = 0
    }

    private val seq = AtomicInteger(1)
    var signIn = FamilySignIn.OTP
    private val accounts = mutableMapOf<String, Account>()
    private val otps = mutableMapOf<String, Pair<String, Long>>()
    private val access = mutableMapOf<String, Pair<String, Long>>()
    private val refresh = mutableMapOf<String, String>()
    val seniors = mutableListOf<Senior>()
    private val packs = mutableMapOf<String, MutableList<SetupPackSummary>>()
    private val uploads = mutableMapOf<String, Pair<MediaMeta, ByteArray>>()
    val talks = mutableListOf<Talk>()
    private val sockets = mutableMapOf<String, MutableList<SendChannel<RealtimeEnvelope>>>()
    private val replies = mutableMapOf<String, Pair<Int, String>>()

    fun nextId(prefix: String) = "${prefix}_${seq.getAndIncrement()}"

    private fun account(uid: String) = accounts.values.first { it.user.id == uid }
    private fun user(uid: String) = account(uid).user

    // ---- realtime ----

    @Synchronized fun subscribe(uid: String, channel: SendChannel<RealtimeEnvelope>) {
        sockets.getOrPut(uid) { mutableListOf() } += channel
        channel.trySend(envelope(null, RealtimePayload.Hello(PrincipalKind.FAMILY, uid, now())))
    }

    @Synchronized fun unsubscribe(uid: String, channel: SendChannel<RealtimeEnvelope>) {
        sockets[uid]?.remove(channel)
    }

    private fun envelope(seniorId: String?, payload: RealtimePayload) =
        RealtimeEnvelope(nextId("rt"), now(), seniorId, payload)

    /** Pushes [payload] to every member with an active link, or to [only]. */
    private fun emit(s: Senior, payload: RealtimePayload, only: String? = null) {
        val members = only?.let { listOf(it) } ?: s.links.filter { it.status == LinkStatus.ACTIVE }.map { it.memberId }
        val e = envelope(s.id, payload)
        members.forEach { uid -> sockets[uid]?.forEach { it.trySend(e) } }
    }

    private fun addEvent(s: Senior, actor: Actor, payload: EventPayload) {
        val e = Event(nextId("evt"), s.id, now(), actor, payload)
        s.events.add(0, e)
        s.links.filter { it.status == LinkStatus.ACTIVE && GrantSet(it.grants).seesEvents(e.category) }
            .forEach { emit(s, RealtimePayload.EventAppended(e), only = it.memberId) }
    }

    private fun seniorActor(s: Senior) = Actor(ActorKind.SENIOR, s.id, s.displayName)
    private fun memberActor(uid: String) = Actor(ActorKind.FAMILY, uid, user(uid).displayName)

    /** Answers a repeated creating POST with its first answer, keyed by member and Idempotency-Key. */
    @Synchronized fun replay(key: String?, run: () -> Pair<Int, String>): Pair<Int, String> {
        if (key == null) return run()
        replies[key]?.let { return it }
        return run().also { if (it.first < 300) replies[key] = it }
    }

    // ---- auth ----

    @Synchronized fun config() = AppConfig(serverTime = now(), devMode = true, familySignIn = signIn)

    @Synchronized fun requestOtp(phone: String): OtpRequested {
        if (phone.count(Char::isDigit) < 10) fail(400, ErrorCodes.INVALID_PHONE)
        val code = (1..6).joinToString("") { Random.nextInt(10).toString() }
        otps[phone] = code to now() + 300_000
        log("OTP for $phone: $code")
        return OtpRequested(phone, 300, 30, devCode = code)
    }

    @Synchronized fun verifyOtp(request: OtpVerifyRequest): FamilyAuthResponse {
        val (code, expiresAt) = otps[request.phone] ?: fail(401, ErrorCodes.OTP_INVALID)
        if (now() > expiresAt) fail(410, ErrorCodes.OTP_EXPIRED)
        if (request.code.trim() != code) fail(401, ErrorCodes.OTP_INVALID)
        val known = accounts[request.phone]
        val name = request.displayName?.trim()?.takeIf { it.isNotEmpty() }
        if (known == null && name == null) {
            fail(400, ErrorCodes.VALIDATION_FAILED, errors = listOf(FieldError("displayName", "required")))
        }
        otps.remove(request.phone)
        val account = known ?: newAccount(request.phone, name!!, null)
        return FamilyAuthResponse(account.user, issue(account.user.id), isNewUser = known == null)
    }

    private fun newAccount(phone: String, name: String, password: String?) =
        Account(FamilyUser(nextId("usr"), phone, name, now()), password).also { accounts[phone] = it }

    @Synchronized fun register(request: PasswordRegisterRequest): FamilyAuthResponse {
        val errors = buildList {
            if (request.displayName.isBlank()) add(FieldError("displayName", "required"))
            if (!PasswordRules.isAcceptable(request.password)) add(FieldError("password", "length"))
        }
        if (errors.isNotEmpty()) fail(400, ErrorCodes.VALIDATION_FAILED, errors = errors)
        if (accounts[request.phone]?.password != null) fail(409, ErrorCodes.ACCOUNT_EXISTS)
        val account = accounts[request.phone]?.also { it.password = PasswordRules.normalize(request.password) }
            ?: newAccount(request.phone, request.displayName.trim(), PasswordRules.normalize(request.password))
        return FamilyAuthResponse(account.user, issue(account.user.id), isNewUser = true)
    }

    @Synchronized fun login(request: PasswordLoginRequest): FamilyAuthResponse {
        val account = accounts[request.phone]
        if (account?.password == null || account.password != PasswordRules.normalize(request.password)) {
            fail(401, ErrorCodes.INVALID_CREDENTIALS)
        }
        return FamilyAuthResponse(account.user, issue(account.user.id))
    }

    @Synchronized fun changePassword(uid: String, request: PasswordChangeRequest) {
        val account = account(uid)
        if (account.password != PasswordRules.normalize(request.currentPassword)) fail(403, ErrorCodes.INVALID_CREDENTIALS)
        if (!PasswordRules.isAcceptable(request.newPassword)) {
            fail(400, ErrorCodes.VALIDATION_FAILED, errors = listOf(FieldError("newPassword", "length")))
        }
        account.password = PasswordRules.normalize(request.newPassword)
    }

    private fun issue(uid: String): AuthTokens {
        val token = nextId("acc") + Random.nextLong().toULong()
        val refreshToken = nextId("ref") + Random.nextLong().toULong()
        val expiresAt = now() + ACCESS_TTL_MS
        access[token] = uid to expiresAt
        refresh[refreshToken] = uid
        return AuthTokens(token, refreshToken, expiresAt)
    }

    /** The member an access token belongs to, or null when it is unknown or has lapsed. */
    @Synchronized fun member(token: String?): String? =
        access[token]?.takeIf { now() < it.second }?.first

    /** Rotates a refresh token: the old one is spent. */
    @Synchronized fun refresh(request: RefreshRequest): AuthTokens =
        issue(refresh.remove(request.refreshToken) ?: fail(401, ErrorCodes.UNAUTHORIZED))

    @Synchronized fun logout(token: String?) {
        val uid = access.remove(token)?.first ?: return
        refresh.values.removeAll { it == uid }
    }

    // ---- identity and links ----

    @Synchronized fun me(uid: String) = user(uid)

    @Synchronized fun updateMe(uid: String, request: UpdateMeRequest): FamilyUser {
        val name = request.displayName.trim()
        if (name.isEmpty()) fail(400, ErrorCodes.VALIDATION_FAILED, errors = listOf(FieldError("displayName", "required")))
        val account = account(uid)
        account.user = account.user.copy(displayName = name)
        return account.user
    }

    @Synchronized fun seniorsOf(uid: String): List<SeniorSummary> = seniors.mapNotNull { s ->
        val link = s.links.firstOrNull { it.memberId == uid && it.status != LinkStatus.LEFT } ?: return@mapNotNull null
        SeniorSummary(s.id, s.displayName, s.displayName, link = link,
            status = if (link.status == LinkStatus.ACTIVE) statusOf(s, GrantSet(link.grants)) else null)
    }

    @Synchronized fun claim(uid: String, request: LinkClaimRequest): Link {
        val s = seniors.firstOrNull { it.code == request.code.filter(Char::isDigit) } ?: fail(404, ErrorCodes.CODE_NOT_FOUND)
        if (s.links.any { it.memberId == uid && it.status in setOf(LinkStatus.PENDING, LinkStatus.ACTIVE) }) {
            fail(409, ErrorCodes.ALREADY_LINKED)
        }
        val me = user(uid)
        val link = Link(nextId("lnk"), s.id, uid, me.displayName, seniorName = s.displayName,
            relationLabel = request.relationLabel, status = LinkStatus.PENDING,
            requestedGrants = Grants.normalize(request.requestedGrants), note = request.note,
            createdAt = now(), updatedAt = now())
        s.links.removeAll { it.memberId == uid }
        s.links += link
        emit(s, RealtimePayload.LinkRequested(link), only = uid)
        log("Link ${link.id}: ${me.displayName} (${request.relationLabel}) asks to join ${s.displayName} — approve ${link.id}")
        return link
    }

    @Synchronized fun leave(uid: String, linkId: String) {
        val s = seniors.firstOrNull { s -> s.links.any { it.id == linkId && it.memberId == uid } } ?: fail(404, ErrorCodes.NOT_FOUND)
        val i = s.links.indexOfFirst { it.id == linkId }
        s.links[i] = s.links[i].copy(status = LinkStatus.LEFT, updatedAt = now())
        addEvent(s, memberActor(uid), EventPayload.LinkChanged(linkId, uid, user(uid).displayName, LinkStatus.LEFT, LinkChange.LEFT))
    }

    @Synchronized fun createPack(uid: String, request: SetupPackRequest): SetupPackCreated {
        val errors = request.fieldErrors()
        if (errors.isNotEmpty()) fail(400, ErrorCodes.VALIDATION_FAILED, errors = errors)
        val code = (1..8).joinToString("") { Random.nextInt(10).toString() }
        val created = SetupPackCreated(nextId("pck"), code, now() + 86_400_000, "aldebex://gift?code=$code")
        packs.getOrPut(uid) { mutableListOf() }.add(0,
            SetupPackSummary(created.id, code, SetupPackStatus.ACTIVE, request.addressAs, now(), created.expiresAt))
        return created
    }

    @Synchronized fun packs(uid: String): List<SetupPackSummary> = packs[uid].orEmpty().toList()

    // ---- per senior ----

    /** Runs [block] on a senior the member has an active link to. */
    @Synchronized fun <T> onSenior(uid: String, seniorId: String, block: (Senior, GrantSet) -> T): T {
        val s = seniors.firstOrNull { it.id == seniorId } ?: fail(404, ErrorCodes.NOT_FOUND)
        val link = s.links.firstOrNull { it.memberId == uid } ?: fail(404, ErrorCodes.NOT_FOUND)
        if (link.status != LinkStatus.ACTIVE) fail(403, ErrorCodes.LINK_NOT_ACTIVE)
        return block(s, GrantSet(link.grants))
    }

    private fun statusOf(s: Senior, g: GrantSet): StatusSummary {
        val active = s.sos.firstOrNull { it.status != SosStatus.RESOLVED }
        val device = g.isOn(Scope.STATUS_VIEW)
        return StatusSummary(s.id, now(), s.online, lastSeenAt = s.fix.at, battery = s.battery.takeIf { device },
            charging = s.charging.takeIf { device }, setupHealth = s.setupHealth.takeIf { device },
            location = locationOf(s, g), activeSos = active?.takeIf { g.isOn(Scope.ALERTS_SOS) })
    }

    private fun locationOf(s: Senior, g: GrantSet): LocationSummary {
        val mode = g.locationMode()
        val shown = g.canSeeLocation(s.sos.any { it.status != SosStatus.RESOLVED })
        return LocationSummary(mode, s.fix.takeIf { shown }, zoneName = Geo.zoneOf(s.fix, s.zones)?.name,
            sharingLive = mode == LocationMode.LIVE)
    }

    fun status(uid: String, id: String) = onSenior(uid, id) { s, g -> statusOf(s, g) }

    fun health(uid: String, id: String) = onSenior(uid, id) { s, g ->
        if (!g.isOn(Scope.STATUS_VIEW)) fail(403, ErrorCodes.SCOPE_DENIED, Scope.STATUS_VIEW)
        DeviceHealth(s.id, s.online, lastSyncAt = s.fix.at)
    }

    fun config(uid: String, id: String) = onSenior(uid, id) { s, _ ->
        val c = s.config
        SeniorConfigView(c.version, c.contacts, c.reminders, c.medications, c.blueprint, c.prefs, c.updatedAt)
    }

    fun location(uid: String, id: String) = onSenior(uid, id) { s, g -> locationOf(s, g) }

    fun locationHistory(uid: String, id: String, since: Long?, until: Long?) = onSenior(uid, id) { s, g ->
        if (g.locationMode() != LocationMode.LIVE) fail(403, ErrorCodes.LOCATION_NOT_SHARED, Scope.LOCATION)
        val from = since ?: 0
        val to = until ?: now()
        LocationHistory(s.trail.filter { it.at in from..to }, from, to)
    }

    fun zones(uid: String, id: String) = onSenior(uid, id) { s, _ -> s.zones.toList() }

    private fun checkZone(zone: SafeZoneUpsert) {
        val errors = zone.fieldErrors()
        if (errors.isNotEmpty()) fail(400, ErrorCodes.VALIDATION_FAILED, errors = errors)
    }

    private fun zonesChanged(s: Senior, uid: String, zone: SafeZone, change: ZoneChange) {
        emit(s, RealtimePayload.ZonesUpdated(s.zones.toList()))
        addEvent(s, memberActor(uid), EventPayload.ZoneChanged(zone.id, zone.name, change, uid, user(uid).displayName))
    }

    fun createZone(uid: String, id: String, zone: SafeZoneUpsert) = onSenior(uid, id) { s, _ ->
        checkZone(zone)
        SafeZone(nextId("zon"), s.id, zone.name.trim(), zone.lat, zone.lon, zone.radiusM, uid, now(), now()).also {
            s.zones += it
            zonesChanged(s, uid, it, ZoneChange.CREATED)
        }
    }

    fun updateZone(uid: String, id: String, zoneId: String, zone: SafeZoneUpsert) = onSenior(uid, id) { s, _ ->
        checkZone(zone)
        val i = s.zones.indexOfFirst { it.id == zoneId }.takeIf { it >= 0 } ?: fail(404, ErrorCodes.NOT_FOUND)
        s.zones[i] = s.zones[i].copy(name = zone.name.trim(), lat = zone.lat, lon = zone.lon, radiusM = zone.radiusM, updatedAt = now())
        s.zones[i].also { zonesChanged(s, uid, it, ZoneChange.UPDATED) }
    }

    fun deleteZone(uid: String, id: String, zoneId: String) = onSenior(uid, id) { s, _ ->
        val zone = s.zones.firstOrNull { it.id == zoneId } ?: fail(404, ErrorCodes.NOT_FOUND)
        s.zones.remove(zone)
        zonesChanged(s, uid, zone, ZoneChange.DELETED)
    }

    fun events(uid: String, id: String, categories: Set<EventCategory>, cursor: String?, limit: Int?) =
        onSenior(uid, id) { s, g ->
            offsetPage(s.events.filter { g.seesEvents(it.category) && (categories.isEmpty() || it.category in categories) }, cursor, limit)
        }

    // ---- commands ----

    fun sendCommand(uid: String, id: String, request: CreateCommandRequest) = onSenior(uid, id) { s, g ->
        if (!g.isOn(request.type.scope)) fail(403, ErrorCodes.SCOPE_DENIED, request.type.scope)
        val me = user(uid)
        val cmd = Command(nextId("cmd"), s.id, request.type, CommandState.PENDING, uid, me.displayName,
            now(), now(), now() + request.type.ttlMs, note = request.note)
        s.commands.add(0, cmd)
        emit(s, RealtimePayload.CommandCreated(cmd))
        addEvent(s, memberActor(uid), EventPayload.CommandIssued(cmd.id, cmd.type, me.displayName, uid))
        log("Command ${cmd.id}: ${cmd.type} for ${s.displayName} from ${me.displayName} — answer ${cmd.id} [photo-file] | decline ${cmd.id}")
        cmd
    }

    fun command(uid: String, id: String, commandId: String) = onSenior(uid, id) { s, _ ->
        s.commands.firstOrNull { it.id == commandId } ?: fail(404, ErrorCodes.NOT_FOUND)
    }

    fun commands(uid: String, id: String, cursor: String?, limit: Int?) = onSenior(uid, id) { s, _ ->
        offsetPage(s.commands.toList(), cursor, limit)
    }

    fun cancelCommand(uid: String, id: String, commandId: String) = onSenior(uid, id) { s, _ ->
        val cmd = s.commands.firstOrNull { it.id == commandId && it.issuedBy == uid } ?: fail(404, ErrorCodes.NOT_FOUND)
        if (cmd.state.isFinal) fail(409, ErrorCodes.INVALID_STATE)
        finish(s, cmd, CommandState.CANCELLED, null)
    }

    private fun finish(s: Senior, cmd: Command, state: CommandState, result: CommandResult?): Command {
        val done = cmd.copy(state = state, result = result, updatedAt = now())
        s.commands[s.commands.indexOfFirst { it.id == cmd.id }] = done
        emit(s, RealtimePayload.CommandUpdated(done))
        addEvent(s, if (state == CommandState.CANCELLED) memberActor(cmd.issuedBy) else seniorActor(s),
            EventPayload.CommandFinished(cmd.id, cmd.type, state, cmd.issuedByName, cmd.issuedBy, found = (result as? CommandResult.Ring)?.let { true }))
        return done
    }

    // ---- proposals ----

    fun propose(uid: String, id: String, request: CreateProposalRequest) = onSenior(uid, id) { s, g ->
        val scopes = request.changes.map { it.scope }.distinct()
        scopes.firstOrNull { g.editMode(it) == EditMode.OFF }?.let { fail(403, ErrorCodes.SCOPE_DENIED, it) }
        if (request.baseVersion != s.config.version) fail(409, ErrorCodes.VERSION_CONFLICT)
        val violations = ConfigApplier.validate(s.config, request.changes)
        if (violations.isNotEmpty()) {
            fail(422, ErrorCodes.UNSAFE_CHANGE, errors = violations.map { FieldError("changes[${it.changeIndex}]", it.message, it.code.name) })
        }
        val me = user(uid)
        val asks = scopes.filter { g.editMode(it) == EditMode.ASK }
        val proposal = Proposal(nextId("prp"), s.id, uid, me.displayName, request.baseVersion, request.changes, request.note,
            requiresApproval = asks.isNotEmpty(), approvalScopes = asks, createdAt = now(), updatedAt = now())
        s.proposals.add(0, proposal)
        emit(s, RealtimePayload.ProposalCreated(proposal))
        addEvent(s, memberActor(uid), EventPayload.ProposalCreated(proposal.id, me.displayName, proposal.changes.size, proposal.requiresApproval, uid))
        if (asks.isEmpty()) decideLocked(s, proposal.id, true)
        else log("Proposal ${proposal.id}: ${proposal.changes.size} change(s) for ${s.displayName} — decide ${proposal.id} apply|reject")
        s.proposals.first { it.id == proposal.id }
    }

    fun proposals(uid: String, id: String, status: ProposalStatus?) = onSenior(uid, id) { s, _ ->
        s.proposals.filter { status == null || it.status == status }
    }

    fun cancelProposal(uid: String, id: String, proposalId: String) = onSenior(uid, id) { s, _ ->
        val i = s.proposals.indexOfFirst { it.id == proposalId && it.createdBy == uid }.takeIf { it >= 0 } ?: fail(404, ErrorCodes.NOT_FOUND)
        if (s.proposals[i].status.isFinal) fail(409, ErrorCodes.ALREADY_DECIDED)
        s.proposals[i] = s.proposals[i].copy(status = ProposalStatus.CANCELLED, decidedAt = now(), updatedAt = now())
        emit(s, RealtimePayload.ProposalUpdated(s.proposals[i]))
        addEvent(s, memberActor(uid), EventPayload.ProposalDecided(proposalId, ProposalStatus.CANCELLED, user(uid).displayName, uid))
        s.proposals[i]
    }

    private fun decideLocked(s: Senior, proposalId: String, apply: Boolean) {
        val i = s.proposals.indexOfFirst { it.id == proposalId }
        val p = s.proposals[i]
        if (p.status != ProposalStatus.PENDING) fail(409, ErrorCodes.ALREADY_DECIDED)
        val author = BlueprintAuthor(BlueprintAuthorKind.FAMILY, p.createdBy, p.createdByName)
        val result = if (apply) ConfigApplier.apply(s.config, p.changes, author, now()) else null
        s.proposals[i] = when (result) {
            null -> p.copy(status = ProposalStatus.REJECTED, decidedAt = now(), updatedAt = now())
            is ConfigApplyResult.Rejected -> p.copy(status = ProposalStatus.FAILED, decidedAt = now(), updatedAt = now(),
                decisionReason = result.violations.firstOrNull()?.message)
            is ConfigApplyResult.Applied -> {
                s.config = result.config.copy(version = s.config.version + 1, updatedAt = now())
                emit(s, RealtimePayload.ConfigUpdated(s.config.version))
                p.copy(status = ProposalStatus.APPLIED, appliedVersion = s.config.version, decidedAt = now(), updatedAt = now())
            }
        }
        val decided = s.proposals[i]
        emit(s, RealtimePayload.ProposalUpdated(decided))
        addEvent(s, seniorActor(s), EventPayload.ProposalDecided(decided.id, decided.status, decided.createdByName, decided.createdBy))
        if (decided.status == ProposalStatus.APPLIED) {
            addEvent(s, seniorActor(s), EventPayload.ConfigChanged(s.config.version, s.config.blueprint.version))
        }
    }

    // ---- messages and media ----

    fun sendMessage(uid: String, id: String, request: SendMessageRequest) = onSenior(uid, id) { s, g ->
        if (!g.isOn(Scope.ALBUM_SEND)) fail(403, ErrorCodes.SCOPE_DENIED, Scope.ALBUM_SEND)
        val valid = if (request.kind == MessageKind.TEXT) !request.text.isNullOrBlank() && request.text.length <= 500
        else uploads[request.mediaId]?.first?.seniorId == s.id
        if (!valid) fail(400, ErrorCodes.VALIDATION_FAILED)
        val me = user(uid)
        val m = FamilyMessage(nextId("msg"), s.id, MessageDirection.TO_SENIOR, request.kind, uid, me.displayName,
            text = request.text, mediaId = request.mediaId, durationMs = request.durationMs, createdAt = now())
        s.messages.add(0, m)
        addEvent(s, memberActor(uid), EventPayload.MessageSent(m.id, m.kind, m.direction, me.displayName))
        log("Message ${m.id} to ${s.displayName} from ${me.displayName}: ${m.text ?: "${m.kind} ${m.mediaId}"}")
        m
    }

    fun messages(uid: String, id: String, cursor: String?, limit: Int?) = onSenior(uid, id) { s, _ ->
        offsetPage(s.messages.toList(), cursor, limit)
    }

    fun media(uid: String, id: String, purpose: MediaPurpose?, cursor: String?, limit: Int?) = onSenior(uid, id) { s, _ ->
        offsetPage(s.media.filter { purpose == null || it.purpose == purpose }, cursor, limit)
    }

    fun upload(uid: String, meta: MediaUploadMeta, bytes: ByteArray): MediaMeta {
        if (bytes.size > MediaLimits.MAX_BYTES) fail(413, ErrorCodes.PAYLOAD_TOO_LARGE)
        if (!MediaLimits.isAllowed(meta.kind, meta.mimeType)) fail(415, ErrorCodes.UNSUPPORTED_MEDIA_TYPE)
        return onSenior(uid, meta.seniorId ?: fail(400, ErrorCodes.VALIDATION_FAILED)) { s, g ->
            val needed = when (meta.purpose) {
                MediaPurpose.ALBUM, MediaPurpose.VOICE_NOTE -> Scope.ALBUM_SEND.takeIf { !g.isOn(it) }
                MediaPurpose.CONTACT_PHOTO -> Scope.CONTACTS_EDIT.takeIf { g.editMode(it) == EditMode.OFF }
                MediaPurpose.MEDICATION_PHOTO -> Scope.MEDS_EDIT.takeIf { g.editMode(it) == EditMode.OFF }
                MediaPurpose.PHOTO_CHECKIN -> Scope.PHOTO_REQUEST
            }
            if (needed != null) fail(403, ErrorCodes.SCOPE_DENIED, needed)
            store(s, meta, bytes, memberActor(uid))
        }
    }

    private fun store(s: Senior, meta: MediaUploadMeta, bytes: ByteArray, by: Actor): MediaMeta {
        val m = MediaMeta(nextId("med"), s.id, meta.kind, meta.purpose, meta.mimeType, bytes.size.toLong(), by, now(),
            meta.commandId, meta.widthPx, meta.heightPx, meta.durationMs)
        uploads[m.id] = m to bytes
        if (meta.purpose != MediaPurpose.CONTACT_PHOTO && meta.purpose != MediaPurpose.MEDICATION_PHOTO) s.media.add(0, m)
        return m
    }

    /** The bytes of a media item, for a member linked to its senior. */
    @Synchronized fun download(uid: String, mediaId: String): ByteArray {
        val (meta, bytes) = uploads[mediaId] ?: fail(404, ErrorCodes.NOT_FOUND)
        return onSenior(uid, meta.seniorId) { _, _ -> bytes }
    }

    // ---- SOS ----

    fun sosHistory(uid: String, id: String, cursor: String?, limit: Int?) = onSenior(uid, id) { s, g ->
        if (!g.isOn(Scope.ALERTS_SOS)) fail(403, ErrorCodes.SCOPE_DENIED, Scope.ALERTS_SOS)
        offsetPage(s.sos.map { if (g.locationMode() == LocationMode.OFF) it.copy(location = null) else it }, cursor, limit)
    }

    private fun sosUpdate(uid: String, id: String, sosId: String, change: (Senior, SosEvent) -> SosEvent) =
        onSenior(uid, id) { s, g ->
            if (!g.isOn(Scope.ALERTS_SOS)) fail(403, ErrorCodes.SCOPE_DENIED, Scope.ALERTS_SOS)
            val i = s.sos.indexOfFirst { it.id == sosId }.takeIf { it >= 0 } ?: fail(404, ErrorCodes.NOT_FOUND)
            if (s.sos[i].status == SosStatus.RESOLVED) fail(409, ErrorCodes.INVALID_STATE)
            s.sos[i] = change(s, s.sos[i])
            emit(s, RealtimePayload.SosUpdated(s.sos[i]))
            s.sos[i]
        }

    fun ackSos(uid: String, id: String, sosId: String, request: AckSosRequest) = sosUpdate(uid, id, sosId) { s, sos ->
        val name = user(uid).displayName
        if (sos.acks.any { it.memberId == uid }) sos else {
            addEvent(s, memberActor(uid), EventPayload.SosAcked(sosId, uid, name, request.message))
            log("SOS $sosId: $name is on the way${request.message?.let { " ($it)" } ?: ""}")
            sos.copy(status = SosStatus.ACKNOWLEDGED, acks = sos.acks + SosAck(uid, name, now(), request.message))
        }
    }

    fun resolveSos(uid: String, id: String, sosId: String, request: ResolveSosRequest) = sosUpdate(uid, id, sosId) { s, sos ->
        if (sos.acks.none { it.memberId == uid }) fail(409, ErrorCodes.INVALID_STATE)
        addEvent(s, memberActor(uid), EventPayload.SosResolved(sosId, request.outcome, user(uid).displayName))
        log("SOS $sosId resolved: ${request.outcome}")
        sos.copy(status = SosStatus.RESOLVED, resolvedAt = now(), resolvedBy = memberActor(uid), outcome = request.outcome, note = request.note)
    }

    // ---- talk ----

    private fun modeState(s: Senior, uid: String, g: GrantSet, scope: Scope): TalkModeState {
        val granted = g.isOn(scope)
        val reason = when {
            !granted -> TalkReason.NOT_GRANTED
            !s.online -> TalkReason.OFFLINE
            talks.any { it.session.seniorId == s.id && !it.session.isOver } -> TalkReason.BUSY
            else -> null
        }
        return TalkModeState(granted, asked = (uid to scope) in s.talkAsks, available = reason == null, autoConnect = true, reason = reason)
    }

    private fun availabilityOf(s: Senior, uid: String, g: GrantSet) = TalkAvailability(s.id, s.online, quietHours = false,
        sosActive = s.sos.any { it.status != SosStatus.RESOLVED },
        ptt = modeState(s, uid, g, Scope.VOICE_PTT), call = modeState(s, uid, g, Scope.CALL_DIRECT), serverTime = now())

    fun availability(uid: String, id: String) = onSenior(uid, id) { s, g -> availabilityOf(s, uid, g) }

    fun askTalk(uid: String, id: String, request: TalkAskRequest) = onSenior(uid, id) { s, g ->
        request.scopes.forEach { s.talkAsks += uid to it }
        log("Talk: ${user(uid).displayName} asks ${s.displayName} for ${request.scopes.joinToString { it.id }} — " +
            "approve ${s.links.first { it.memberId == uid }.id} ${request.scopes.joinToString(" ") { it.id }}")
        availabilityOf(s, uid, g)
    }

    fun startTalk(uid: String, id: String, request: StartTalkRequest) = onSenior(uid, id) { s, g ->
        val state = if (request.mode == TalkMode.PTT) availabilityOf(s, uid, g).ptt else availabilityOf(s, uid, g).call
        when (state.reason) {
            TalkReason.NOT_GRANTED -> fail(403, ErrorCodes.SCOPE_DENIED, if (request.mode == TalkMode.PTT) Scope.VOICE_PTT else Scope.CALL_DIRECT)
            TalkReason.OFFLINE -> fail(409, ErrorCodes.TALK_OFFLINE)
            TalkReason.BUSY -> fail(409, ErrorCodes.TALK_BUSY)
            else -> Unit
        }
        val link = s.links.first { it.memberId == uid }
        val session = TalkSession(nextId("tlk"), s.id, uid, link.memberName, link.relationLabel, request.mode,
            TalkState.OFFERED, createdAt = now())
        val talk = Talk(session, nextId("tkt") + Random.nextLong().toULong())
        talks += talk
        log("Talk ${session.id}: ${request.mode} from ${link.memberName} to ${s.displayName}" +
            if (request.mode == TalkMode.CALL) " — pick ${session.id}" else "")
        TalkTicket(session, talk.token, ApiPaths.Talk.VOICE, now() + 60_000)
    }

    fun endTalk(uid: String, id: String, sessionId: String) = onSenior(uid, id) { s, _ ->
        val talk = talks.firstOrNull { it.session.id == sessionId && it.session.memberId == uid } ?: fail(404, ErrorCodes.NOT_FOUND)
        end(s, talk, TalkEndReason.HANGUP, TalkParty.MEMBER)
        talk.session
    }

    private fun end(s: Senior, talk: Talk, reason: TalkEndReason, by: TalkParty) {
        if (talk.session.isOver) return
        val t = talk.session
        talk.session = t.copy(state = TalkState.ENDED, endedAt = now(), endReason = reason, endedBy = by)
        talk.voice?.trySend(TalkSignal.State(talk.session))
        addEvent(s, seniorActor(s), EventPayload.TalkSessionLogged(t.id, t.mode, t.memberId, t.memberName, reason, t.createdAt,
            connected = t.liveAt != null, durationMs = t.liveAt?.let { now() - it } ?: 0, endedBy = by))
    }

    /** The member's side of the voice socket joined with a ticket's token; null for an unknown token. */
    @Synchronized fun joinVoice(token: String?, voice: SendChannel<TalkSignal>): Talk? {
        val talk = talks.firstOrNull { it.token == token && !it.session.isOver } ?: return null
        talk.voice = voice
        // A push-to-talk session goes live on its own; a call rings until the senior picks up.
        val live = talk.session.mode == TalkMode.PTT
        talk.session = talk.session.copy(memberConnected = true, seniorConnected = live,
            state = if (live) TalkState.LIVE else TalkState.RINGING, liveAt = if (live) now() else null)
        voice.trySend(TalkSignal.State(talk.session))
        return talk
    }

    @Synchronized fun voiceSignal(talk: Talk, signal: TalkSignal) {
        when (signal) {
            is TalkSignal.Ping -> talk.voice?.trySend(TalkSignal.Pong(signal.at))
            TalkSignal.End -> seniors.firstOrNull { it.id == talk.session.seniorId }?.let { end(it, talk, TalkEndReason.HANGUP, TalkParty.MEMBER) }
            TalkSignal.FloorTake, TalkSignal.FloorRelease -> {
                talk.session = talk.session.copy(floor = if (signal == TalkSignal.FloorTake) TalkParty.MEMBER else null)
                talk.voice?.trySend(TalkSignal.State(talk.session))
            }
            else -> Unit
        }
    }

    @Synchronized fun leaveVoice(talk: Talk) {
        talk.voice = null
        if (!talk.session.isOver) talk.session = talk.session.copy(memberConnected = false)
    }

    // ---- senior side (console and tests) ----

    private fun senior(id: String) = seniors.firstOrNull { it.id == id } ?: error("no senior $id")
    private fun seniorOfLink(linkId: String) = seniors.firstOrNull { s -> s.links.any { it.id == linkId } } ?: error("no link $linkId")

    /** A senior's phone set up with a fresh link code; its last fix is where it stands. */
    @Synchronized fun addSenior(name: String, lat: Double = 35.6997, lon: Double = 51.3380): Senior {
        val code = generateSequence { (1..6).joinToString("") { Random.nextInt(10).toString() } }
            .first { c -> seniors.none { it.code == c } }
        val fix = LocationFix(lat, lon, 12f, now(), LocationSource.FUSED)
        return Senior(nextId("sen"), name, code, fix).also {
            it.trail += fix
            seniors += it
            log("Senior ${it.id}: $name — link code ${it.code}")
        }
    }

    /** The senior approves a pending link with the grants asked, plus [extra] toggled on; or changes an active one. */
    @Synchronized fun approve(linkId: String, extra: List<Scope> = emptyList()): Link {
        val s = seniorOfLink(linkId)
        val i = s.links.indexOfFirst { it.id == linkId }
        val old = s.links[i]
        val base = if (old.status == LinkStatus.PENDING) old.requestedGrants else old.grants
        val grants = Grants.normalize(base + extra.map {
            when (it.kind) {
                ScopeKind.TOGGLE -> Grant.toggle(it, true)
                ScopeKind.EDIT -> Grant.edit(it, EditMode.ASK)
                ScopeKind.LOCATION -> Grant.location(LocationMode.LIVE)
            }
        })
        s.links[i] = old.copy(status = LinkStatus.ACTIVE, grants = grants, updatedAt = now(), decidedAt = old.decidedAt ?: now())
        extra.forEach { s.talkAsks -= old.memberId to it }
        val change = if (old.status == LinkStatus.PENDING) LinkChange.APPROVED else LinkChange.GRANTS_CHANGED
        emit(s, RealtimePayload.LinkUpdated(s.links[i]), only = old.memberId)
        addEvent(s, seniorActor(s), EventPayload.LinkChanged(linkId, old.memberId, old.memberName, LinkStatus.ACTIVE, change))
        emit(s, RealtimePayload.StatusUpdated(statusOf(s, GrantSet(grants))), only = old.memberId)
        return s.links[i]
    }

    @Synchronized fun reject(linkId: String) {
        val s = seniorOfLink(linkId)
        val i = s.links.indexOfFirst { it.id == linkId }
        s.links[i] = s.links[i].copy(status = LinkStatus.REJECTED, updatedAt = now(), decidedAt = now())
        emit(s, RealtimePayload.LinkUpdated(s.links[i]), only = s.links[i].memberId)
    }

    /** The senior's phone answers a command: a ring is found, a location is its fix, a photo is [photo]'s bytes. */
    @Synchronized fun answer(commandId: String, photo: ByteArray? = null, decline: Boolean = false): Command {
        val s = seniors.firstOrNull { s -> s.commands.any { it.id == commandId } } ?: error("no command $commandId")
        val cmd = s.commands.first { it.id == commandId }
        check(!cmd.state.isFinal) { "command $commandId is ${cmd.state}" }
        if (decline) return finish(s, cmd, CommandState.DECLINED, null)
        val result = when (cmd.type) {
            CommandType.RING -> CommandResult.Ring(now(), now() - cmd.createdAt)
            CommandType.REQUEST_LOCATION -> CommandResult.Location(s.fix)
            CommandType.REQUEST_PHOTO -> CommandResult.Photo(store(s,
                MediaUploadMeta(MediaKind.PHOTO, MediaPurpose.PHOTO_CHECKIN, "image/jpeg", s.id, cmd.id),
                checkNotNull(photo) { "a photo answer needs a picture" }, seniorActor(s)).id)
        }
        return finish(s, cmd, CommandState.COMPLETED, result)
    }

    /** The senior presses SOS where they stand. */
    @Synchronized fun raiseSos(seniorId: String): SosEvent {
        val s = senior(seniorId)
        val sos = SosEvent(nextId("sos"), s.id, nextId("cli"), now(), SosTrigger.BUTTON, SosStatus.ACTIVE, s.fix)
        s.sos.add(0, sos)
        s.links.filter { it.status == LinkStatus.ACTIVE && GrantSet(it.grants).isOn(Scope.ALERTS_SOS) }.forEach {
            emit(s, RealtimePayload.SosAlert(sos), only = it.memberId)
            emit(s, RealtimePayload.StatusUpdated(statusOf(s, GrantSet(it.grants))), only = it.memberId)
        }
        addEvent(s, seniorActor(s), EventPayload.SosRaised(sos.id, sos.trigger, hasLocation = true))
        return sos
    }

    @Synchronized fun decide(proposalId: String, apply: Boolean): Proposal {
        val s = seniors.firstOrNull { s -> s.proposals.any { it.id == proposalId } } ?: error("no proposal $proposalId")
        decideLocked(s, proposalId, apply)
        return s.proposals.first { it.id == proposalId }
    }

    /** The senior writes to the family. */
    @Synchronized fun say(seniorId: String, text: String): FamilyMessage {
        val s = senior(seniorId)
        val m = FamilyMessage(nextId("msg"), s.id, MessageDirection.FROM_SENIOR, MessageKind.TEXT, s.id, s.displayName,
            text = text, createdAt = now())
        s.messages.add(0, m)
        emit(s, RealtimePayload.MessageReceived(m))
        addEvent(s, seniorActor(s), EventPayload.MessageSent(m.id, m.kind, m.direction, s.displayName))
        return m
    }

    @Synchronized fun setOnline(seniorId: String, online: Boolean) {
        val s = senior(seniorId)
        s.online = online
        s.links.filter { it.status == LinkStatus.ACTIVE }
            .forEach { emit(s, RealtimePayload.StatusUpdated(statusOf(s, GrantSet(it.grants))), only = it.memberId) }
    }

    /** The senior picks up a ringing call. */
    @Synchronized fun pick(sessionId: String) {
        val talk = talks.first { it.session.id == sessionId }
        talk.session = talk.session.copy(state = TalkState.LIVE, seniorConnected = true, liveAt = now())
        talk.voice?.trySend(TalkSignal.State(talk.session))
    }

    /** Every access token lapses now; the next call must refresh. */
    @Synchronized fun expireTokens() {
        access.replaceAll { _, v -> v.first to 0L }
    }

    companion object {
        const val ACCESS_TTL_MS = 15 * 60_000L
    }
}
