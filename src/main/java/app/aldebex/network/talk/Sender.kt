package app.aldebex.network.talk

import app.aldebex.model.TalkCodec
import app.aldebex.model.TalkFrames
import java.util.ArrayDeque

/**
 * The talk send engine: wraps encoded codec packets in [TalkFrames] wire
 * frames → a bounded backlog → drained (in order) whenever the outbound
 * channel has room.
 *
 * Every frame is held until it has actually been sent, so a refused write
 * does not lose audio; only the oldest frames are dropped once the backlog
 * is full.
 */
class Sender(
    private val out: (ByteArray) -> Boolean,
    private val maxBacklog: Int = 3000,
) {
    private var seq = 0
    private var codec = TalkCodec.OPUS
    private var streamStart = 0L
    private val backlog = ArrayDeque<ByteArray>()

    /** Starts a stream: resets the timeline and (when the codec emits one)
     *  buffers the `extra_data` record. Call on every (re)start. */
    @Synchronized
    fun beginStream(codec: TalkCodec, config: ByteArray?, now: Long) {
        this.codec = codec
        // Frame times in add are relative to this start. seq is not reset, so it keeps counting
        // across restarts.
        streamStart = now
        // Frame kind 2 carries the codec configuration record.
        config?.let { push(TalkFrames.encode(2, codec, seq, 0, it)) }
    }

    /** Turns one finished encoder output into buffered packet frames;
     *  packets over 1024 bytes are skipped. */
    @Synchronized
    fun add(packets: List<ByteArray>, now: Long) {
        for (packet in packets) {
            // Oversized packets are dropped without a trace and use up no sequence number.
            if (packet.size <= 1024) {
                // Frame kind 1 carries an audio packet.
                push(TalkFrames.encode(1, codec, seq, now - streamStart, packet))
                // Wraps at 16 bits: 65535 is followed by 0.
                seq = (seq + 1) and 0xFFFF
            }
        }
    }

    private fun push(frame: ByteArray) {
        backlog.addLast(frame)
        // Drop the OLDEST first: a backlog older than [maxBacklog] frames is
        // no longer real time, so it must not be played — better a tiny skip
        // than a growing lag.
        while (backlog.size > maxBacklog) backlog.pollFirst()
    }

    /** Sends buffered frames in order while the channel takes them. Returns
     *  the number sent. Stops (keeping the frame) at the first refusal. */
    @Synchronized
    fun drain(): Int {
        var sent = 0
        while (backlog.isNotEmpty()) {
            // Peek before poll: a refused frame stays at the head and goes out first on the next
            // drain. out runs while this object's lock is held.
            if (!out(backlog.peekFirst()!!)) break
            backlog.pollFirst()
            sent++
        }
        return sent
    }

    /**
     * The getters hold the lock too, so they agree with pushes and drains on other threads.
     */
    @get:Synchronized
    val isEmpty: Boolean get() = backlog.isEmpty()

    @get:Synchronized
    val size: Int get() = backlog.size

    /** Drops everything buffered. */
    @Synchronized
    fun clear() = backlog.clear()
}
