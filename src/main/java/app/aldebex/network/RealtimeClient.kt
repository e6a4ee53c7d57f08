package app.aldebex.network

import app.aldebex.model.RealtimeClientMessage
import app.aldebex.model.RealtimeEnvelope
import app.aldebex.model.aldebexJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Client for the realtime WebSocket (`/v1/realtime`).
 *
 * Auth is `Authorization: Bearer <access_token>` plus `X-Aldebex-Caps: talk` on the handshake.
 *
 * Lifecycle: [start] launches one reconnect loop on the injected [scope]; until a token exists it
 * just waits and retries. Cancelling the scope or calling [stop] tears the loop down. Decoded
 * envelope frames are fanned out on [envelopes]; frames that fail to decode are dropped.
 */
class RealtimeClient(
    private val client: HttpClient,
    private val baseUrl: BaseUrlProvider,
    private val tokens: TokenStore,
    private val scope: CoroutineScope,
    private val json: Json = aldebexJson,
    private val backoff: Backoff = Backoff(),
    // Called after the server closes the socket with VIOLATED_POLICY or a connection attempt
    // fails. Returning true skips the backoff wait before the next attempt. The default is a no-op.
    private val refreshSession: suspend () -> Boolean = { false },
) {
    /** Connection lifecycle of the realtime socket. */
    sealed interface State {
        data object Stopped : State
        data class Connecting(val attempt: Int) : State
        data object Connected : State
        data class WaitingToRetry(val attempt: Int, val delayMs: Long, val lastError: String?) : State
    }

    private val _state = MutableStateFlow<State>(State.Stopped)
    val state: StateFlow<State> = _state.asStateFlow()

    // Fan-out of decoded envelopes. A subscriber that never drains just makes emit() suspend,
    // which backpressures the socket read loop instead of dropping frames.
    private val _envelopes = MutableSharedFlow<RealtimeEnvelope>(extraBufferCapacity = 64)
    val envelopes: SharedFlow<RealtimeEnvelope> = _envelopes.asSharedFlow()

    // Fires on every successful handshake (the very first connect included), not just reconnects.
    private val _connected = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val connected: SharedFlow<Unit> = _connected.asSharedFlow()

    private var job: Job? = null

    /** `wss://`/`ws://` base derived from the current HTTP(S) base URL plus the `/v1/realtime` path. */
    fun realtimeUrl(): String {
        val base = baseUrl.baseUrl().trimEnd('/')
        val ws = when {
            base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
            base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
            else -> base
        }
        return "$ws/v1/realtime"
    }

    /** Starts the reconnect loop if it isn't already running. */
    @Synchronized
    fun start() {
        // Only one loop runs at a time. A finished or cancelled job lets start() launch a new one.
        if (job?.isActive == true) return
        job = scope.launch { runLoop() }
    }

    /** Cancels the loop and returns to [State.Stopped]. */
    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
        // The cancelled loop writes no final state on its way out, so stop() sets Stopped itself.
        _state.value = State.Stopped
    }

    /** Sends a text frame carrying a [RealtimeClientMessage.Ping] with [at] over [session]. */
    suspend fun ping(session: WebSocketSession, at: Long) {
        session.send(Frame.Text(json.encodeToString(RealtimeClientMessage.serializer(), RealtimeClientMessage.Ping(at))))
    }

    /** One session refresh; a failure counts as not refreshed, cancellation propagates. */
    private suspend fun tryRefresh(): Boolean =
        runCatching { refreshSession() }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)

    private suspend fun runLoop() {
        var attempt = 0
        // A failed connection gets at most one refresh attempt; reset on every successful handshake.
        var refreshTried = false
        while (coroutineContext.isActive) {
            // The token is re-read on every pass, so a refreshed token is used on the next
            // attempt.
            val token = tokens.get()?.accessToken
            var lastError: String? = null
            var authLapsed = false
            var refreshed = false
            // Without a token there is no Connecting state, but the attempt still counts, so
            // waiting for a session backs off like a failure.
            if (token == null) {
                lastError = "no session"
            } else {
                _state.value = State.Connecting(attempt)
                try {
                    client.webSocket(
                        urlString = realtimeUrl(),
                        request = {
                            header(HttpHeaders.Authorization, "Bearer $token")
                            header("X-Aldebex-Caps", "talk")
                        },
                    ) {
                        // A successful handshake resets the backoff and the refresh allowance.
                        attempt = 0
                        refreshTried = false
                        _state.value = State.Connected
                        _connected.emit(Unit)
                        for (frame in incoming) {
                            if (frame is Frame.Text) {
                                // Non-text frames are ignored, and undecodable text is dropped
                                // without ending the session.
                                decode(frame.readText())?.let { _envelopes.emit(it) }
                            }
                        }
                        // The server's close reason may arrive slightly after the channel ends.
                        val reason = withTimeoutOrNull(CLOSE_REASON_WAIT_MS) { closeReason.await() }
                        // Only VIOLATED_POLICY counts as lapsed auth. A timed-out wait gives null
                        // and is treated as an ordinary close.
                        authLapsed = reason?.code == CloseReason.Codes.VIOLATED_POLICY.code
                    }
                    lastError = "closed"
                    if (authLapsed) {
                        // A policy close always refreshes because the handshake has just reset
                        // refreshTried. Marking it tried stops the next connect failure from
                        // refreshing again.
                        refreshTried = true
                        refreshed = tryRefresh()
                    }
                } catch (ce: CancellationException) {
                    // This must come before the generic catch, since CancellationException is an
                    // Exception. Otherwise cancellation would be recorded as an error and trigger
                    // a refresh and a wait.
                    throw ce // stop() cancelled us — propagate, don't back off
                } catch (t: Exception) {
                    lastError = t.message ?: t::class.simpleName
                    if (!refreshTried) {
                        refreshTried = true
                        refreshed = tryRefresh()
                    }
                }
            }
            // A successful refresh retries immediately instead of waiting out the backoff.
            val wait = if (refreshed) 0L else backoff.delayFor(attempt)
            // The wait uses the count before this increment. After a session closes, attempt is 0,
            // so the wait is delayFor(0) and the state reports attempt 1.
            attempt++
            _state.value = State.WaitingToRetry(attempt, wait, lastError)
            delay(wait)
        }
    }

    /** null on malformed or unknown frames — the caller just drops the frame, never crashes the loop. */
    internal fun decode(text: String): RealtimeEnvelope? =
        runCatching { json.decodeFromString(RealtimeEnvelope.serializer(), text) }.getOrNull()

    private companion object {
        // How long to wait for the server's close reason after the incoming channel ends.
        const val CLOSE_REASON_WAIT_MS = 1_000L
    }
}
