package app.aldebex.network

import app.aldebex.model.aldebexJson
import app.aldebex.network.talk.VoiceChannel

import io.ktor.client.HttpClient

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.Json

/**
 * The Aldebex HTTP API, grouped into typed sub-APIs (`api.auth`, `api.family`, ...) that share
 * one [HttpCore].
 */
class AldebexApi(
    client: HttpClient,
    baseUrl: BaseUrlProvider,
    tokens: TokenStore,
    json: Json = aldebexJson,
) {
    /**
     * Every sub-API below gets this same instance, so the base URL, tokens and session events are
     * shared by all of them.
     */
    internal val core = HttpCore(client, baseUrl, tokens, json)

    val auth = AuthApi(core)
    val system = SystemApi(core)
    val me = MeApi(core)
    val family = FamilyApi(core)
    val device = DeviceApi(core)
    val media = MediaApi(core)
    val ai = AiApi(core)
    val talk = TalkApi(core)

    /** WebSocket URL of the voice channel at [path], built from the core's base URL. */
    fun voiceUrl(path: String = "/v1/voice"): String =
        VoiceChannel.wsUrl(core.baseUrl.baseUrl(), path)

    /** Session events raised by the shared core. */
    val sessionEvents: SharedFlow<SessionEvent>
        get() = core.sessionEvents
}
