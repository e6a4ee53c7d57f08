/*
 * Stand-in for the Aldebex server (not the real one, which can't be had here): the HTTP and
 * WebSocket routes that the family app calls, on 127.0.0.1 at the given port, each handed to
 * StandInWorld. JSON uses the app's own codec (aldebexJson); errors are application/problem+json.
 */
package app.aldebex.stub

import app.aldebex.model.*
import app.aldebex.model.ApiPaths.Family
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.readRemaining
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.io.readByteArray

class StandInServer(val port: Int, val world: StandInWorld = StandInWorld()) {
    private val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { routes(world) }

    /** What the app's server URL setting takes. */
    val url get() = "http://127.0.0.1:$port"

    fun start() = apply { server.start(wait = false) }
    fun stop() = server.stop(100, 1_000)
}

private val problemJson = ContentType.parse(ProblemDetails.CONTENT_TYPE)

private suspend inline fun <reified T> ApplicationCall.body(): T? =
    runCatching { aldebexJson.decodeFromString<T>(receiveText()) }.getOrNull()

private fun ApplicationCall.bearer() = request.headers[ApiPaths.Headers.AUTHORIZATION]?.removePrefix("Bearer ")
private fun ApplicationCall.query(name: String) = request.queryParameters[name]
private fun ApplicationCall.path(name: String) = parameters[name]!!
private fun ApplicationCall.cursor() = query(ApiPaths.Query.CURSOR)
private fun ApplicationCall.limit() = query(ApiPaths.Query.LIMIT)?.toIntOrNull()
private fun badRequest(): Nothing = fail(400, ErrorCodes.BAD_REQUEST)

/** Runs [block] and answers its value as JSON, or its [Problem]; a creating POST's answer is kept for its Idempotency-Key. */
private suspend inline fun <reified T> ApplicationCall.answer(world: StandInWorld, crossinline block: () -> T) {
    val key = request.headers[ApiPaths.Headers.IDEMPOTENCY_KEY]?.let { "${world.member(bearer())}:$it" }
    val (status, text) = world.replay(key) {
        try {
            val value = block()
            200 to if (value is Unit) "" else aldebexJson.encodeToString(value)
        } catch (p: Problem) {
            p.status to aldebexJson.encodeToString(p.details)
        }
    }
    respondText(text, if (status < 300) ContentType.Application.Json else problemJson, HttpStatusCode.fromValue(status))
}

private fun Application.routes(world: StandInWorld) {
    install(WebSockets)
    fun ApplicationCall.uid() = world.member(bearer()) ?: fail(401, ErrorCodes.TOKEN_EXPIRED)
    fun ApplicationCall.senior() = path("seniorId")

    routing {
        get(ApiPaths.CONFIG) { call.answer(world) { world.config() } }

        // ---- auth ----
        post(ApiPaths.Auth.OTP) {
            val body = call.body<OtpRequest>()
            call.answer(world) { world.requestOtp(body?.phone ?: badRequest()) }
        }
        post(ApiPaths.Auth.OTP_VERIFY) {
            val body = call.body<OtpVerifyRequest>()
            call.answer(world) { world.verifyOtp(body ?: badRequest()) }
        }
        post(ApiPaths.Auth.PASSWORD_REGISTER) {
            val body = call.body<PasswordRegisterRequest>()
            call.answer(world) { world.register(body ?: badRequest()) }
        }
        post(ApiPaths.Auth.PASSWORD_LOGIN) {
            val body = call.body<PasswordLoginRequest>()
            call.answer(world) { world.login(body ?: badRequest()) }
        }
        post(ApiPaths.Auth.PASSWORD_CHANGE) {
            val body = call.body<PasswordChangeRequest>()
            call.answer(world) { world.changePassword(call.uid(), body ?: badRequest()) }
        }
        post(ApiPaths.Auth.REFRESH) {
            val body = call.body<RefreshRequest>()
            call.answer(world) { world.refresh(body ?: badRequest()) }
        }
        post(ApiPaths.Auth.LOGOUT) { call.answer(world) { world.logout(call.bearer()) } }

        // ---- identity, links, setup packs ----
        get(ApiPaths.Me.ME) { call.answer(world) { world.me(call.uid()) } }
        patch(ApiPaths.Me.ME) {
            val body = call.body<UpdateMeRequest>()
            call.answer(world) { world.updateMe(call.uid(), body ?: badRequest()) }
        }
        get(ApiPaths.Me.SENIORS) { call.answer(world) { world.seniorsOf(call.uid()) } }
        post(ApiPaths.Me.LINK_CLAIM) {
            val body = call.body<LinkClaimRequest>()
            call.answer(world) { world.claim(call.uid(), body ?: badRequest()) }
        }
        delete(ApiPaths.Me.LINK) { call.answer(world) { world.leave(call.uid(), call.path("linkId")) } }
        get(ApiPaths.Me.SETUP_PACKS) { call.answer(world) { world.packs(call.uid()) } }
        post(ApiPaths.Me.SETUP_PACKS) {
            val body = call.body<SetupPackRequest>()
            call.answer(world) { world.createPack(call.uid(), body ?: badRequest()) }
        }

        // ---- per senior ----
        get(Family.STATUS) { call.answer(world) { world.status(call.uid(), call.senior()) } }
        get(Family.HEALTH) { call.answer(world) { world.health(call.uid(), call.senior()) } }
        get(Family.CONFIG) { call.answer(world) { world.config(call.uid(), call.senior()) } }
        get(Family.LOCATION) { call.answer(world) { world.location(call.uid(), call.senior()) } }
        get(Family.LOCATION_HISTORY) {
            call.answer(world) {
                world.locationHistory(call.uid(), call.senior(),
                    call.query(ApiPaths.Query.SINCE)?.toLongOrNull(), call.query(ApiPaths.Query.UNTIL)?.toLongOrNull())
            }
        }
        get(Family.ZONES) { call.answer(world) { world.zones(call.uid(), call.senior()) } }
        post(Family.ZONES) {
            val body = call.body<SafeZoneUpsert>()
            call.answer(world) { world.createZone(call.uid(), call.senior(), body ?: badRequest()) }
        }
        put(Family.ZONE) {
            val body = call.body<SafeZoneUpsert>()
            call.answer(world) { world.updateZone(call.uid(), call.senior(), call.path("zoneId"), body ?: badRequest()) }
        }
        delete(Family.ZONE) { call.answer(world) { world.deleteZone(call.uid(), call.senior(), call.path("zoneId")) } }
        get(Family.EVENTS) {
            val categories = call.query(ApiPaths.Query.CATEGORIES)?.split(",")
                ?.mapNotNull { name -> EventCategory.entries.firstOrNull { it.name == name } }?.toSet().orEmpty()
            call.answer(world) { world.events(call.uid(), call.senior(), categories, call.cursor(), call.limit()) }
        }
        post(Family.COMMANDS) {
            val body = call.body<CreateCommandRequest>()
            call.answer(world) { world.sendCommand(call.uid(), call.senior(), body ?: badRequest()) }
        }
        get(Family.COMMANDS) { call.answer(world) { world.commands(call.uid(), call.senior(), call.cursor(), call.limit()) } }
        get(Family.COMMAND) { call.answer(world) { world.command(call.uid(), call.senior(), call.path("commandId")) } }
        post(Family.COMMAND_CANCEL) {
            call.answer(world) { world.cancelCommand(call.uid(), call.senior(), call.path("commandId")) }
        }
        post(Family.PROPOSALS) {
            val body = call.body<CreateProposalRequest>()
            call.answer(world) { world.propose(call.uid(), call.senior(), body ?: badRequest()) }
        }
        get(Family.PROPOSALS) {
            val status = call.query(ApiPaths.Query.STATUS)?.let { s -> ProposalStatus.entries.firstOrNull { it.name == s } }
            call.answer(world) { world.proposals(call.uid(), call.senior(), status) }
        }
        post(Family.PROPOSAL_CANCEL) {
            call.answer(world) { world.cancelProposal(call.uid(), call.senior(), call.path("proposalId")) }
        }
        post(Family.MESSAGES) {
            val body = call.body<SendMessageRequest>()
            call.answer(world) { world.sendMessage(call.uid(), call.senior(), body ?: badRequest()) }
        }
        get(Family.MESSAGES) { call.answer(world) { world.messages(call.uid(), call.senior(), call.cursor(), call.limit()) } }
        get(Family.SOS) { call.answer(world) { world.sosHistory(call.uid(), call.senior(), call.cursor(), call.limit()) } }
        post(Family.SOS_ACK) {
            val body = call.body<AckSosRequest>()
            call.answer(world) { world.ackSos(call.uid(), call.senior(), call.path("sosId"), body ?: badRequest()) }
        }
        post(Family.SOS_RESOLVE) {
            val body = call.body<ResolveSosRequest>()
            call.answer(world) { world.resolveSos(call.uid(), call.senior(), call.path("sosId"), body ?: badRequest()) }
        }
        get(Family.MEDIA) {
            val purpose = call.query(ApiPaths.Query.PURPOSE)?.let { p -> MediaPurpose.entries.firstOrNull { it.name == p } }
            call.answer(world) { world.media(call.uid(), call.senior(), purpose, call.cursor(), call.limit()) }
        }

        // ---- media store ----
        post(ApiPaths.Media.UPLOAD) {
            var meta: MediaUploadMeta? = null
            var bytes: ByteArray? = null
            runCatching {
                call.receiveMultipart(formFieldLimit = MediaLimits.MAX_BYTES * 2).forEachPart { part ->
                    when {
                        part is PartData.FormItem && part.name == MediaLimits.PART_META ->
                            meta = runCatching { aldebexJson.decodeFromString<MediaUploadMeta>(part.value) }.getOrNull()
                        part is PartData.FileItem -> bytes = part.provider().readRemaining().readByteArray()
                        part is PartData.BinaryItem -> bytes = part.provider().readByteArray()
                    }
                    part.dispose()
                }
            }
            call.answer(world) { world.upload(call.uid(), meta ?: badRequest(), bytes ?: badRequest()) }
        }
        get(ApiPaths.Media.CONTENT) {
            val bytes = try {
                world.download(call.uid(), call.path("mediaId"))
            } catch (p: Problem) {
                return@get call.respondText(aldebexJson.encodeToString(p.details), problemJson, HttpStatusCode.fromValue(p.status))
            }
            call.respondBytes(bytes, ContentType.Application.OctetStream)
        }

        // ---- talk ----
        get(ApiPaths.Talk.AVAILABILITY) { call.answer(world) { world.availability(call.uid(), call.senior()) } }
        post(ApiPaths.Talk.SESSIONS) {
            val body = call.body<StartTalkRequest>()
            call.answer(world) { world.startTalk(call.uid(), call.senior(), body ?: badRequest()) }
        }
        post(ApiPaths.Talk.SESSION_END) {
            call.answer(world) { world.endTalk(call.uid(), call.senior(), call.path("sessionId")) }
        }
        post(ApiPaths.Talk.ASK) {
            val body = call.body<TalkAskRequest>()
            call.answer(world) { world.askTalk(call.uid(), call.senior(), body ?: badRequest()) }
        }
        webSocket(ApiPaths.Talk.VOICE) {
            val out = Channel<TalkSignal>(Channel.UNLIMITED)
            val talk = world.joinVoice(call.request.headers[ApiPaths.Headers.TALK_TOKEN], out)
                ?: return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, ErrorCodes.UNAUTHORIZED))
            val writer = launch { for (s in out) send(Frame.Text(aldebexJson.encodeToString(TalkSignal.serializer(), s))) }
            try {
                for (frame in incoming) when (frame) {
                    is Frame.Binary -> talk.framesIn++
                    is Frame.Text -> runCatching { aldebexJson.decodeFromString(TalkSignal.serializer(), frame.readText()) }
                        .getOrNull()?.let { world.voiceSignal(talk, it) }
                    else -> Unit
                }
            } finally {
                world.leaveVoice(talk)
                writer.cancel()
            }
        }

        // ---- realtime ----
        webSocket(ApiPaths.REALTIME) {
            val uid = world.member(call.bearer())
                ?: return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, ErrorCodes.TOKEN_EXPIRED))
            val out = Channel<RealtimeEnvelope>(Channel.UNLIMITED)
            world.subscribe(uid, out)
            val writer = launch { for (e in out) send(Frame.Text(aldebexJson.encodeToString(RealtimeEnvelope.serializer(), e))) }
            try {
                for (frame in incoming) {
                    if (frame !is Frame.Text) continue
                    val ping = runCatching { aldebexJson.decodeFromString(RealtimeClientMessage.serializer(), frame.readText()) }.getOrNull()
                    if (ping is RealtimeClientMessage.Ping) {
                        out.trySend(RealtimeEnvelope(world.nextId("rt"), System.currentTimeMillis(), payload = RealtimePayload.Pong(ping.at)))
                    }
                }
            } finally {
                world.unsubscribe(uid, out)
                writer.cancel()
            }
        }
    }
}
