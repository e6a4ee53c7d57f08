package app.aldebex.network

import android.util.Log
import app.aldebex.model.aldebexJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Builds Aldebex's low-level Ktor HttpClient: JSON content negotiation, WebSockets and timeouts.
 * Plug your engine for multiplatform/testing.
 *
 * The Authorization header is sanitized from the (opt-in) debug request logging.
 */
public object AldebexHttp {

    /** Creates an [HttpClient] over the default OkHttp engine (Android). */
    public fun create(
        debugLogging: Boolean = false,
        json: Json = aldebexJson,
    ): HttpClient = create(OkHttp.create(), debugLogging, json)

    /** Creates an [HttpClient] over the supplied [engine]. */
    public fun create(
        engine: HttpClientEngine,
        debugLogging: Boolean = false,
        json: Json = aldebexJson,
    ): HttpClient = HttpClient(engine) {
        // Return non-2xx responses instead of throwing.
        expectSuccess = false
        // The media type is registered twice so that application/problem+json error bodies
        // deserialize with the same Json as application/json.
        install(ContentNegotiation) {
            json(json)
            // Also decode the problem+json media type.
            json(json, ContentType.parse("application/problem+json"))
        }
        install(WebSockets) {
            // Sends a ping frame every 20 s on open WebSocket sessions.
            pingIntervalMillis = 20_000
        }
        install(HttpTimeout) {
            // Connecting gets 15 s, the whole request 60 s, and the socket 60 s without data.
            connectTimeoutMillis = 15_000
            requestTimeoutMillis = 60_000
            socketTimeoutMillis = 60_000
        }
        // Without the flag, no Logging plugin is installed at all.
        if (debugLogging) {
            install(Logging) {
                level = LogLevel.INFO
                logger = object : Logger {
                    override fun log(message: String) {
                        Log.d("AldebexHttp", message)
                    }
                }
                // Authorization values are masked in the log output, so tokens never reach logcat.
                sanitizeHeader { name -> name == HttpHeaders.Authorization }
            }
        }
    }
}
