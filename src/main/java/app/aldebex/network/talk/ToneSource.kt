package app.aldebex.network.talk

import kotlin.math.sin

/**
 * A continuous 440 Hz test tone at 16 kHz, delivered in 20 ms frames of 320
 * samples. Used as a debug stand-in when the microphone does not open.
 */
class ToneSource(
    private val amplitude: Double = 0.2,
) : PcmSource {
    override val effects: String = "debug-tone"

    @Volatile
    private var running = false
    private var thread: Thread? = null

    override fun start(onFrame: (ShortArray) -> Unit): Boolean {
        // A second start while running reports success and ignores its onFrame.
        if (running) return true
        running = true
        thread = Thread({
            // 2π · 440 Hz / 16 kHz
            val radiansPerSample = 0.17278759594743864
            var phase = 0.0
            // Sleeps to absolute deadlines, so oversleeping does not add up; when behind, frames
            // go out back to back.
            var next = System.nanoTime()
            while (running) {
                val frame = ShortArray(320) {
                    phase += radiansPerSample
                    val sample = sin(phase) * amplitude * Short.MAX_VALUE
                    sample.toInt().toShort()
                }
                // Runs on the tone thread.
                onFrame(frame)
                // 20 ms is 320 samples at 16 kHz.
                next += 20_000_000L
                val wait = next - System.nanoTime()
                if (wait > 0L) Thread.sleep(wait / 1_000_000L, (wait % 1_000_000L).toInt())
            }
        }, "fanoos-talk-tone")
        thread!!.start()
        return true
    }

    override fun stop() {
        running = false
        // Waits at most 200 ms; a thread held up in onFrame may still be running after stop
        // returns.
        thread?.let { runCatching { it.join(200) } }
        thread = null
    }
}
