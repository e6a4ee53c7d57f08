package app.aldebex.network.talk

import app.aldebex.model.TalkSession
import app.aldebex.model.TalkSignal
import app.aldebex.model.TalkState
import app.aldebex.model.aldebexJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One live duplex voice channel over a single WebSocket: binary audio
 * frames in both directions, JSON [app.aldebex.model.TalkSignal] state and
 * control messages in both directions.
 *
 * Health model:
 *   - a dedicated writer drains a bounded outbound queue
 *     ([OUTBOUND_CAPACITY]); audio frames that don't fit are DROPPED
 *     (and counted);
 *   - a pinger queues one Ping every 2 s; any inbound frame counts as
 *     proof the path is alive, and when nothing has arrived for 6 s the
 *     socket is closed so a fresh one opens;
 *   - on ANY drop the loop reconnects; after 8 s of failed attempts the
 *     channel reports LOST.
 */
class VoiceChannel(
    private val client: HttpClient,
    private val url: String,
    private val token: String,
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    enum class Link { CONNECTING, OPEN, RECONNECTING, CLOSED, LOST }

    private val _link = MutableStateFlow(Link.CONNECTING)
    val link: StateFlow<Link> = _link.asStateFlow()

    /** Latest authoritative server state, pushed over the channel. */
    private val _state = MutableStateFlow<TalkSession?>(null)
    val state: StateFlow<TalkSession?> = _state.asStateFlow()

    private val _rtt = MutableStateFlow<Long?>(null)
    val rttMs: StateFlow<Long?> = _rtt.asStateFlow()

    // Traffic counters.
    val framesOut = AtomicLong(); val bytesOut = AtomicLong()
    val framesIn = AtomicLong();  val bytesIn = AtomicLong()
    val audioDropped = AtomicLong()
    val reconnects = AtomicLong()

    /** Inbound audio frames (already strictly ordered by the socket). */
    @Volatile
    var onAudio: ((ByteArray) -> Unit)? = null

    private var job: Job? = null
    private val outbound = Channel<Frame>(OUTBOUND_CAPACITY)

    @Volatile
    private var closedByUs = false

    @Synchronized
    fun start() {
        // job is never cleared, so repeat calls, including after close(), do nothing.
        if (job != null) return
        job = scope.launch { runLoop() }
    }

    /** Queue a TalkSignal on the outbound channel. */
    fun send(signal: TalkSignal) {
        // The trySend result is ignored, so on a full or closed queue the signal is silently
        // dropped and not counted.
        outbound.trySend(Frame.Text(aldebexJson.encodeToString(TalkSignal.serializer(), signal)))
    }

    /** Queue one audio frame. False when the queue is full (the frame is
     *  dropped and counted). */
    fun sendAudio(frame: ByteArray): Boolean {
        // After close() the queue is closed too, so these failures also count as dropped.
        val ok = outbound.trySend(Frame.Binary(fin = true, frame)).isSuccess
        if (!ok) audioDropped.incrementAndGet()
        return ok
    }

    fun close() {
        closedByUs = true
        // A short, bounded drain, then hard cancel of the loop and the
        // outbound queue.
        scope.launch {
            // The delay gives the writer time to flush what is already queued. closedByUs is set
            // first, so the loop never reconnects meanwhile.
            delay(300)
            job?.cancel()
            outbound.close()
            // LOST is kept rather than overwritten.
            if (_link.value != Link.LOST) _link.value = Link.CLOSED
        }
    }

    private suspend fun runLoop() {
        var lostSince: Long? = null
        while (scope.isActive && !closedByUs) {
            // CONNECTING appears only on the first attempt, because after any drop lostSince is
            // already set.
            _link.value = if (lostSince == null) Link.CONNECTING else Link.RECONNECTING
            try {
                client.webSocket(url, request = {
                    header("X-Aldebex-Talk-Token", token)
                    // Capability marker for the host.
                    header("X-Aldebex-Caps", "talk")
                }) {
                    // Reset on every successful open so that a later drop starts a fresh 8 s
                    // window instead of inheriting an old one.
                    lostSince = null
                    _link.value = Link.OPEN
                    var lastHeard = now()

                    val writer = launch {
                        for (frame in outbound) {
                            send(frame)
                            // Counted at actual write time, not when queued.
                            if (frame is Frame.Binary) {
                                framesOut.incrementAndGet()
                                // Only binary frames are counted, never pings or signals.
                                bytesOut.addAndGet(frame.data.size.toLong())
                            }
                        }
                    }
                    val pinger = launch {
                        while (isActive) {
                            delay(2_000)
                            outbound.trySend(
                                Frame.Text(aldebexJson.encodeToString(
                                    TalkSignal.serializer(), TalkSignal.Ping(now())
                                ))
                            )
                            // Nothing received for 6 s: close the socket so
                            // the loop reconnects.
                            if (now() - lastHeard > 6_000L) {
                                runCatching { this@webSocket.close() }
                                break
                            }
                        }
                    }
                    try {
                        for (frame in incoming) {
                            // Any inbound frame, audio or text, resets the watchdog. Since it is
                            // checked every 2 s, a silent path is noticed 6 to 8 s after the last
                            // frame.
                            lastHeard = now()
                            when (frame) {
                                is Frame.Binary -> {
                                    val data = frame.readBytes()
                                    framesIn.incrementAndGet()
                                    bytesIn.addAndGet(data.size.toLong())
                                    onAudio?.invoke(data)
                                }
                                is Frame.Text -> {
                                    // Undecodable text becomes null and falls to the else branch,
                                    // so malformed JSON never ends the session.
                                    when (val s = runCatching {
                                        aldebexJson.decodeFromString(
                                            TalkSignal.serializer(), frame.readText()
                                        )
                                    }.getOrNull()) {
                                        is TalkSignal.State -> _state.value = s.session
                                        is TalkSignal.Pong ->
                                            _rtt.value = (now() - s.at).coerceAtLeast(0)
                                        else -> Unit // other signals are ignored
                                    }
                                }
                                else -> Unit // other frames are ignored
                            }
                        }
                    } finally {
                        // Only the per-socket coroutines stop here; the outbound queue survives,
                        // so frames still queued go out on the next socket.
                        writer.cancel()
                        pinger.cancel()
                    }
                }
            } catch (c: CancellationException) {
                // Rethrown so that cancelling the job ends the loop instead of being treated as a
                // drop and retried.
                throw c
            } catch (e: Exception) {
                // Fall through to the reconnect ladder.
            }
            // A session the server marked ENDED is not reconnected after a drop.
            if (closedByUs || ended()) { _link.value = Link.CLOSED; return }
            // The 8 s window starts at the first failure since the last open, so with instant
            // failures and RETRY_MS of 700 ms it reports LOST on roughly the twelfth failure (12 ×
            // 700 = 8400 > 8000).
            val since = lostSince ?: now().also { lostSince = it }
            if (now() - since > 8_000L) {
                _link.value = Link.LOST
                return
            }
            reconnects.incrementAndGet()
            _link.value = Link.RECONNECTING
            delay(RETRY_MS)
        }
    }

    private fun ended(): Boolean = _state.value?.state == TalkState.ENDED

    companion object {
        const val OUTBOUND_CAPACITY = 1600
        const val RETRY_MS = 700L

        /** Build the ws(s) URL from an http(s) base URL. */
        fun wsUrl(base: String, path: String): String {
            val trimmed = base.trimEnd('/')
            val scheme = when {
                trimmed.startsWith("https://") -> "wss://" + trimmed.removePrefix("https://")
                trimmed.startsWith("http://") -> "ws://" + trimmed.removePrefix("http://")
                else -> trimmed
            }
            return scheme + path
        }
    }
}
