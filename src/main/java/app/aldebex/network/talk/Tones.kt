package app.aldebex.network.talk

import kotlin.math.PI
import kotlin.math.sin

/**
 * Notes in, 16-bit PCM out — short sine beeps made by the app.
 *
 * Each note fades in and out: a hard-edged onset is a click.
 */
object Tones {
    /** (frequency Hz, duration ms) pairs; 0 Hz is a rest. */
    fun notes(notes: List<Pair<Int, Int>>, rate: Int, amplitude: Double): ShortArray {
        val out = ArrayList<Short>()
        // At 16 kHz the fade is 128 samples.
        val edge = rate * 8 / 1000 // 8 ms fade each end
        for ((freq, ms) in notes) {
            // At 0 Hz every sample is sin(0) = 0, so a rest is silence of the same length.
            val n = rate * ms / 1000
            for (i in 0 until n) {
                val env = minOf(1.0, i.toDouble() / edge, (n - i).toDouble() / edge)
                val s = sin(2.0 * PI * freq * i / rate) * env
                out.add((s * amplitude * Short.MAX_VALUE).toInt().toShort())
            }
            // A small gap between notes, so repeats do not run together.
            repeat(rate * 30 / 1000) { out.add(0) }
        }
        return out.toShortArray()
    }
}
