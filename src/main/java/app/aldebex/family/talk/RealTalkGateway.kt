/*
 * Wraps the talk API for availability, start, end and ask, and builds live voice links from a
 * ticket. open connects a voice channel to an engine that has a mic and a speaker, enters the
 * audio route, and returns a TalkLink that delegates to those three objects until close.
 * sendVoiceMessage encodes push-to-talk samples into a temporary m4a file and uploads its bytes.
 */
package app.aldebex.family.talk

import android.content.Context
import app.aldebex.family.BuildConfig
import app.aldebex.family.data.repo.MediaRepository
import app.aldebex.model.Scope
import app.aldebex.model.TalkAvailability
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkSession
import app.aldebex.model.TalkSignal
import app.aldebex.model.TalkTicket
import app.aldebex.network.ApiResult
import app.aldebex.network.AldebexApi
import app.aldebex.network.talk.SpeakerSink
import app.aldebex.network.talk.TalkEngine
import app.aldebex.network.talk.TalkMic
import app.aldebex.network.talk.VoiceChannel
import app.aldebex.network.talk.VoiceRoute
import io.ktor.client.HttpClient
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * 実ゲートウェイ: talk API の availability / start / end / ask と
 * 音声経路（ライブ）、PTT の音声メッセージ送信を扱う。
 */
class RealTalkGateway(
    private val context: Context,
    private val api: AldebexApi,
    private val http: HttpClient,
    private val media: MediaRepository,
    private val scope: CoroutineScope,
) : TalkGateway {
    override suspend fun availability(seniorId: String): ApiResult<TalkAvailability> =
        api.talk.availability(seniorId)

    override suspend fun start(seniorId: String, mode: TalkMode): ApiResult<TalkTicket> =
        api.talk.start(seniorId, mode)

    override suspend fun end(seniorId: String, sessionId: String): ApiResult<TalkSession> =
        api.talk.end(seniorId, sessionId)

    override suspend fun ask(seniorId: String, scopes: List<Scope>): ApiResult<TalkAvailability> =
        api.talk.ask(seniorId, scopes)

    override fun open(ticket: TalkTicket, mode: TalkMode, pcmTap: (ShortArray) -> Unit): TalkLink {
        val channel = VoiceChannel(http, api.voiceUrl(ticket.voicePath), ticket.token, scope)
        // pcmTap is set on the engine before the channel or playback is started.
        val engine = TalkEngine(channel, mode, TalkMic(BuildConfig.DEBUG), SpeakerSink()).also { it.pcmTap = pcmTap }
        // 音声経路に入り、close で元に戻す。
        val route = VoiceRoute(context).also { it.enter(true) }
        // The route is entered first, then the channel is started, then playback. close tears them
        // down in the order engine, channel, route.
        channel.start()
        engine.startPlayback()
        return object : TalkLink {
            override val state = channel.state
            override val link = channel.link
            override val hearing = engine.hearing
            override val level = engine.level
            override val stats = engine.stats
            // Reads and writes of canSend go straight to the engine's property.
            override var canSend: () -> Boolean
                get() = engine.canSend
                set(value) { engine.canSend = value }
            override val backlogEmpty: Boolean get() = engine.backlogEmpty
            override fun send(signal: TalkSignal) = channel.send(signal)
            override fun startCapture(): Boolean = engine.startCapture()
            override fun stopCapture() = engine.stopCapture()
            override fun flush() = engine.flush()
            override fun dropBacklog() = engine.dropBacklog()
            override fun setSpeaker(on: Boolean) = route.setSpeaker(on)
            override fun close() { engine.close(); channel.close(); route.leave() }
        }
    }

    override suspend fun sendVoiceMessage(seniorId: String, pcm16k: ShortArray): ApiResult<*> {
        // The temporary file goes in the app cache directory and is named after the current time
        // in milliseconds.
        val file = File(context.cacheDir, "ptt-${System.currentTimeMillis()}.m4a")
        return try {
            // PCM → m4a (AAC) にエンコードして送る。一時ファイルは必ず消す。
            if (PcmToM4a.write(pcm16k, 16000, file)) {
                val bytes = file.readBytes()
                // The last argument converts the sample count at 16 kHz into milliseconds: 24000
                // samples give 1500.
                media.sendVoice(seniorId, bytes, "audio/mp4", pcm16k.size * 1000L / 16000)
            } else ApiResult.NetworkError(IllegalStateException("encode"))
        } finally {
            // This runs after success, after failure, and when readBytes or the upload throws.
            file.delete()
        }
    }
}
