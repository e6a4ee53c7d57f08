package app.aldebex.network.talk

import app.aldebex.model.TalkCodec
import app.aldebex.model.TalkFrames
import app.aldebex.model.TalkMode
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Aldebex **talk engine**: the mechanics of two-way voice over a [VoiceChannel].
 *
 *  - **Up**: [startCapture] opens a stream on the sender, encodes PCM from the
 *    [PcmSource] and queues the packets. [stopCapture] tears it down. Nothing is sent
 *    unless [canSend] allows; queued packets are shipped in order on [flush].
 *  - **Down**: frames from the channel feed the [JitterBuffer]; a dedicated
 *    pull-thread decodes them per codec and writes them to the [PcmSink] at a fixed
 *    20 ms rate, filling gaps with silence.
 */
class TalkEngine(
    private val channel: VoiceChannel,
    mode: TalkMode,
    private val source: PcmSource,
    private val sink: PcmSink,
    private val encoderFactory: () -> VoiceEncoder = { VoiceCodecs.bestEncoder() },
    private val decoderFactory: (TalkCodec) -> VoiceDecoder = VoiceCodecs::decoder,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val sender = Sender(channel::sendAudio)
    private val jitter = JitterBuffer(
        maxDelayMs = if (mode == TalkMode.CALL) 300 else 400,
        dropToCatchUp = mode == TalkMode.CALL,
    )

    // One decoder per inbound codec id, created on first use.
    private val decoders = HashMap<Int, VoiceDecoder>()
    private var codecIn: TalkCodec? = null

    // Up
    private var encoder: VoiceEncoder? = null
    @Volatile private var capturing = false

    /** Receives every captured mic buffer while capturing. */
    @Volatile var pcmTap: ((ShortArray) -> Unit)? = null

    /** Cues queue out-of-band and interleave on the pull thread. */
    private val cues = ConcurrentLinkedQueue<ShortArray>()

    /** Supplied by the app: packets are only sent while this returns true. */
    var canSend: () -> Boolean = { false }

    private val _level = MutableStateFlow(0f)
    /** Full-scale-relative input level 0..1 — drives the VU / level ring. */
    val level: StateFlow<Float> = _level.asStateFlow()

    // True while a frame came out of the buffer within the last HEARING_FRAMES ticks.
    private val _hearing = MutableStateFlow(false)
    val hearing: StateFlow<Boolean> = _hearing.asStateFlow()

    private val _stats = MutableStateFlow(Stats())
    /** Engine counters, republished ~2×/s while playing. */
    val stats: StateFlow<Stats> = _stats.asStateFlow()

    init {
        // Frames start filling the jitter buffer from construction, even before startPlayback.
        channel.onAudio = ::onFrame
    }

    // ── Upstream ──

    /** Begin encoding + streaming the mic. Returns false if the recorder could not start. */
    @Synchronized
    fun startCapture(): Boolean {
        if (capturing) return true
        // The encoder is created once and reused across captures until close.
        val enc = encoder ?: encoderFactory().also { encoder = it }
        sender.beginStream(enc.codec, enc.config, now())
        // This is set before the recorder starts because onCaptured drops buffers while capturing
        // is false.
        capturing = true
        val ok = source.start { pcm -> onCaptured(enc, pcm) }
        // Reset on failure so that isCapturing reports false and a later startCapture tries again.
        if (!ok) capturing = false
        return ok
    }

    /** Stop the mic and flush whatever is queued. */
    @Synchronized
    fun stopCapture() {
        if (!capturing) return
        capturing = false
        source.stop()
        _level.value = 0f
        flush()
    }

    val isCapturing: Boolean get() = capturing

    private fun onCaptured(enc: VoiceEncoder, pcm: ShortArray) {
        if (!capturing) return
        pcmTap?.invoke(pcm)
        _level.value = MicSource.level(pcm)
        // A throwing encode yields no packets for this buffer, and capture keeps running.
        val packets = runCatching { enc.encode(pcm) }.getOrDefault(emptyList())
        sender.add(packets, now())
        // While canSend is false, packets accumulate in the sender and go out in order on a later
        // drain.
        if (canSend()) sender.drain()
    }

    /**
     * Ship queued audio if sending is allowed. Encoding keeps running while sending
     * is blocked, so the flush carries the queued speech in order.
     */
    fun flush() {
        if (canSend()) sender.drain()
    }

    /** True when no encoded packets are waiting to be sent. */
    val backlogEmpty: Boolean get() = sender.isEmpty
    /** Drop whatever is queued for sending. */
    fun dropBacklog() = sender.clear()

    // ── Downstream ──

    private fun onFrame(bytes: ByteArray) {
        val f = TalkFrames.decode(bytes) ?: return
        val codec = TalkCodec.of(f.codec) ?: return
        // Kind 2 carries decoder configuration rather than audio.
        if (f.kind == 2) {
            // Decoders are shared with the pull thread, so every access takes this lock.
            synchronized(decoders) { decoderFor(codec).configure(f.payload) }
            return
        }
        synchronized(jitter) { jitter.push(f.seq, f.timeMs, f.codec, f.payload, now()) }
    }

    private fun decoderFor(codec: TalkCodec): VoiceDecoder =
        decoders.getOrPut(codec.id) { decoderFactory(codec) }

    /** Queue a cue tone to be played on the pull thread. */
    fun cue(pcm: ShortArray) {
        cues.add(pcm)
    }

    /** Start the sink and the fixed-rate playout thread. */
    @Synchronized
    fun startPlayback() {
        if (playing) return
        playing = true
        sink.start()
        playThread = Thread({ playLoop() }, "fanoos-talk-play").also {
            it.priority = Thread.MAX_PRIORITY
            it.start()
        }
    }

    @Volatile private var playing = false
    private var playThread: Thread? = null

    private fun playLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)

        var rate = CUE_RATE
        var next = System.nanoTime()
        // This starts at the threshold, so hearing stays false until the first real frame is
        // popped.
        var silenceStreak = HEARING_FRAMES
        var lastStats = 0L
        while (playing) {
            // At most one cue per tick; the frame clock restarts after it.
            val tone = cues.poll()
            if (tone != null) {
                sink.write(tone, CUE_RATE)
                // After a cue the frame clock restarts at the end of the tone. A 9600-sample cue
                // at 48000 Hz pushes the next deadline 200 ms out, and the 20 ms step is added on
                // top of that.
                next = System.nanoTime() + tone.size * 1_000_000_000L / CUE_RATE
            }

            val step = synchronized(jitter) { jitter.pop() }
            val frame: ShortArray
            if (step is JitterBuffer.Pop.Frame) {
                val decoded = TalkCodec.of(step.codec)?.let { c ->
                    codecIn = c
                    synchronized(decoders) {
                        val d = decoderFor(c)
                        // The rate only follows the decoder after a successful decode. Until then
                        // silence is sized with the previous rate, starting at CUE_RATE.
                        d.decode(step.payload)?.also { rate = d.outputRate }
                    }
                }
                silenceStreak = 0
                // A missing or undecodable frame still writes rate*20/1000 zero samples (960 at
                // 48000 Hz), so the sink stays on the 20 ms cadence.
                frame = decoded ?: ShortArray(rate * 20 / 1000)
            } else {
                silenceStreak++
                frame = ShortArray(rate * 20 / 1000)
            }
            // Ten silent 20 ms ticks in a row, about 200 ms, turn hearing off.
            _hearing.value = silenceStreak < HEARING_FRAMES

            if (frame.isNotEmpty()) sink.write(frame, rate)

            next += 20_000_000L
            val sleep = next - System.nanoTime()
            // Thread.sleep takes millis plus a nanosecond remainder. For example, 25,300,000 ns
            // becomes 25 ms and 300,000 ns.
            if (sleep > 0) Thread.sleep(sleep / 1_000_000, (sleep % 1_000_000).toInt())
            else if (sleep < -200_000_000L) next = System.nanoTime() // wedged — resync

            val t = now()
            // Stats are published at most once per 500 ms of now() time.
            if (t - lastStats >= 500) {
                lastStats = t
                publishStats()
            }
        }
    }

    /** Mirror the counters into [stats] (called ~2×/s and once on close). */
    private fun publishStats() {
        // The counters are read under the jitter lock so one snapshot is mutually consistent.
        val (j, c) = synchronized(jitter) {
            Triple(jitter.jitterMs.toInt(), jitter.depthMs, jitter.targetMs) to
                listOf(jitter.played, jitter.gaps, jitter.late, jitter.dropped)
        }
        _stats.value = Stats(
            codecOut = encoder?.codec,
            codecIn = codecIn,
            framesOut = channel.framesOut.get(),
            bytesOut = channel.bytesOut.get(),
            framesIn = channel.framesIn.get(),
            bytesIn = channel.bytesIn.get(),
            played = c[0],
            gaps = c[1],
            late = c[2],
            dropped = c[3] + channel.audioDropped.get(),
            jitterMs = j.first,
            bufferMs = j.second,
            targetMs = j.third,
            rttMs = channel.rttMs.value,
            effects = source.effects,
            backlog = sender.size,
            reconnects = channel.reconnects.get(),
        )
    }

    /** Tear everything down. */
    fun close() {
        // The order matters here. Capture stops and flushes first, then the loop is stopped and
        // joined, and decoders are released only after the pull thread has stopped using them.
        stopCapture()
        playing = false
        // The join is bounded; a tick normally lasts about 20 ms.
        playThread?.let { runCatching { it.join(500) } }
        playThread = null
        sink.stop()
        publishStats()
        synchronized(decoders) {
            decoders.values.forEach { runCatching { it.release() } }
            decoders.clear()
        }
        encoder?.let { runCatching { it.release() } }
        encoder = null
        sender.clear()
        synchronized(jitter) { jitter.clear() }
    }

    /** Engine counters in one immutable snapshot. */
    data class Stats(
        val codecOut: TalkCodec? = null,
        val codecIn: TalkCodec? = null,
        val framesOut: Long = 0,
        val bytesOut: Long = 0,
        val framesIn: Long = 0,
        val bytesIn: Long = 0,
        val played: Long = 0,
        val gaps: Long = 0,
        val late: Long = 0,
        val dropped: Long = 0,
        val jitterMs: Int = 0,
        val bufferMs: Int = 0,
        val targetMs: Int = 0,
        val rttMs: Long? = null,
        val effects: String = "",
        val backlog: Int = 0,
        val reconnects: Long = 0,
    )

    companion object {
        /** Silent playout frames before [hearing] turns false. */
        const val HEARING_FRAMES = 10           // ~200ms of silence
        const val CUE_RATE = 48000

        /** Cue tone: a rising two-note chime; [loud] raises its level. */
        fun chime(rate: Int = CUE_RATE, loud: Boolean = false): ShortArray =
            Tones.notes(listOf(784 to 140, 1046 to 200), rate, if (loud) 0.8 else 0.5)
    }
}
