/*
 * Reorders incoming audio frames and releases one on each pop call. push extends the 16-bit
 * sequence, updates the jitter estimate and queues the frame in a sorted map. pop buffers until
 * the queued depth reaches targetMs. It then walks a cursor forward one sequence per call and
 * returns a Frame, a Gap or Wait. targetMs grows with measured jitter, and pop sheds old frames
 * when the queue runs far past it.
 */
package app.aldebex.network.talk

import java.util.TreeMap

/**
 * Packet-native adaptive jitter buffer for the Talk wire: holds incoming frames and releases them
 * in sequence order on a steady [frameMs] grid, re-deriving its delay target from observed arrival
 * jitter.
 *
 *  - sequence 16-bit wrap is handled by **extending** seq relative to the last seen (assumes gaps
 *    under 2^15 frames);
 *  - a seq behind the playout cursor is late → dropped; anything else is queued.
 *
 * Pure Kotlin (no Android deps). Not thread-safe: call [push] and [pop] from one thread.
 */
class JitterBuffer(
    private val frameMs: Int = FRAME_MS,
    private val minDelayMs: Int = 60,
    private val maxDelayMs: Int = 300,
    /** Fast-forward when depth grows past [CATCH_UP_SLACK_MS] of slack over target. */
    private val dropToCatchUp: Boolean = true,
    private val capacityMs: Int = 60_000,
) {
    /**
     * The extended sequence is kept so that pop can return its low 16 bits as the wire seq.
     */
    private class Entry(val ext: Long, val codec: Int, val payload: ByteArray)

    /** What [pop] released on this grid tick: the next in-order frame, a loss-concealment hole,
     *  or nothing yet (buffering). */
    sealed interface Pop {
        data class Frame(val seq: Int, val codec: Int, val payload: ByteArray) : Pop
        data object Gap : Pop
        data object Wait : Pop
    }

    /**
     * Keyed by extended sequence, so firstKey is always the oldest frame and post-wrap frames sort
     * after pre-wrap ones.
     */
    private val frames = TreeMap<Long, Entry>()
    /**
     * Highest extended sequence seen so far; null until the first push.
     */
    private var lastExt: Long? = null
    private var nextExt: Long? = null // pop cursor; set on (re)start
    private var playing = false
    /**
     * Counts empty-queue pops since the last released frame; playback stops once it reaches
     * RESTART_AFTER_MS worth of frames.
     */
    private var emptyPops = 0

    val isPlaying: Boolean get() = playing

    // RFC 3550 §A.8 interarrival jitter (1/16 EWMA) in ms.
    var jitterMs = 0.0
        private set
    private var hasPrev = false
    private var lastArrival = 0L
    private var lastTimestamp = 0L

    // Cumulative counters.
    var played = 0L
        private set
    var dropped = 0L // overflow + catch-up fast-forward evictions
        private set
    var late = 0L // arrived behind the playout point
        private set
    var gaps = 0L // grid ticks with nothing to release (loss/underrun)
        private set

    /** Re-derived delay target: two frames plus [JITTER_MULT]× the measured interarrival
     *  jitter, clamped to [[minDelayMs], [maxDelayMs]]. */
    val targetMs: Int
        get() = (frameMs * 2 + JITTER_MULT * jitterMs).toInt().coerceIn(minDelayMs, maxDelayMs)

    /**
     * Queued audio ahead of playout, in ms.
     */
    val depthMs: Int get() = frames.size * frameMs

    /** Extends the 16-bit [seq] to a Long relative to the most recently seen sequence, taking the
     *  shortest way round the 16-bit wrap. Only forward progress advances the reference. */
    private fun extend(seq: Int): Long {
        val last = lastExt ?: run {
            val v = seq.toLong()
            lastExt = v
            return v
        }

        val lastLow = (last and 0xFFFFL).toInt()
        var delta = (seq - lastLow).toLong()
        // A seq far above lastLow is read as a packet from before the wrap: last 65538 (low 2) and
        // seq 65534 give delta 65532, then -4, so ext is 65534.
        if (delta > 32768) {
            delta -= 65536
        }
        // Example: last 65535 and seq 2 give delta -65533, then +65536 = 3, so ext is 65538.
        if (delta < -32768) {
            delta += 65536
        }
        val ext = last + delta
        // A reordered older packet never pulls the reference back, so later sequences are still
        // extended from the newest one.
        if (ext > last) {
            lastExt = ext // only advance on forward progress
        }
        return ext
    }

    /**
     * Enqueue an incoming frame.
     * @param seq sequence number (16-bit; extended internally, wrap-tolerant).
     * @param timeMs sender timestamp in ms (feeds the 1/16 jitter EWMA, RFC 3550 §A.8).
     * @param arrivalMs arrival time in ms.
     */
    fun push(seq: Int, timeMs: Long, codec: Int, payload: ByteArray, arrivalMs: Long) {
        val ext = extend(seq)
        if (hasPrev) {
            // The change in transit time: frames sent 20 ms apart but arriving 35 ms apart give d
            // = 15, and jitter moves 1/16 of the way toward 15.
            val d = (arrivalMs - lastArrival) - (timeMs - lastTimestamp)
            jitterMs += (kotlin.math.abs(d.toDouble()) - jitterMs) / 16.0
        }
        hasPrev = true
        lastArrival = arrivalMs
        lastTimestamp = timeMs

        // Only packets behind the playout cursor are late.
        val next = nextExt
        // While buffering there is no cursor, so nothing counts as late and old packets are simply
        // queued.
        if (playing && next != null && ext < next) {
            late++
            return
        }

        // A duplicate seq overwrites the earlier entry, so that frame is queued only once.
        frames[ext] = Entry(ext, codec, payload)
        // Overflow: drop the oldest frames to stay within capacityMs.
        while (frames.size * frameMs > capacityMs) {
            frames.pollFirstEntry()
            dropped++
        }
    }

    /**
     * Release the frame at the playout head — called once per grid tick. If the cursor's frame is
     * missing, the cursor re-anchors forward to the next queued frame and the tick reports a [Pop.Gap].
     */
    fun pop(): Pop {
        if (!playing) {
            // Example: a 60 ms target with 20 ms frames needs 3 frames queued before playback
            // starts.
            if (frames.isEmpty() || depthMs < targetMs) return Pop.Wait
            playing = true
            nextExt = frames.firstKey()
            emptyPops = 0
        }
        // Too deep: shed the oldest frames down to target and re-anchor the cursor on the first
        // survivor, so the shed ones are skipped silently.
        if (dropToCatchUp && depthMs > targetMs + CATCH_UP_SLACK_MS) {
            while (depthMs > targetMs && frames.isNotEmpty()) {
                frames.pollFirstEntry()
                dropped++
            }
            nextExt = frames.firstKey()
        }
        val cursor = nextExt ?: return Pop.Wait
        val e = frames.remove(cursor)
        // The cursor always advances by one, so the next call asks for the following sequence even
        // after a hole.
        nextExt = cursor + 1
        if (e != null) {
            emptyPops = 0
            played++
            return Pop.Frame((e.ext and 0xFFFFL).toInt(), e.codec, e.payload)
        }
        if (frames.isEmpty()) {
            // Nothing queued: re-buffer rather than extrapolate forever once it persists.
            if ((++emptyPops) * frameMs >= RESTART_AFTER_MS) {
                playing = false
                nextExt = null
                return Pop.Wait
            }
        } else {
            val head = frames.firstKey()
            // Jumps the cursor over the hole so one Gap covers it, and the queued frame plays on
            // the next call.
            if (head > cursor) {
                nextExt = head
            } // re-anchor over a hole
        }
        gaps++
        return Pop.Gap
    }

    /** Drop all buffered audio and return to buffering. Keeps the cumulative counters. */
    fun clear() {
        // lastExt, the jitter estimate and the counters are kept, so sequence extension carries on
        // across a clear.
        frames.clear()
        nextExt = null
        playing = false
        emptyPops = 0
    }

    companion object {
        private const val JITTER_MULT = 3
        const val RESTART_AFTER_MS = 200 // ~10 empty 20ms ticks -> re-buffer
        const val CATCH_UP_SLACK_MS = 120 // depth this far over target -> fast-forward
    }
}
