package app.aldebex.engine.wave

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

/**
 * A senior's own wave: a seed taken from the name they are addressed by, the accent colour and the
 * wave's shape that follow from it. The same name always gives the same seed, colour and shape.
 */
object PersonaWave {
    /** Accents that all keep 4.5:1 contrast under white text. */
    private val ACCENTS = listOf(
        "#0A6B6B", "#1F5F99", "#6B3FA0", "#A1372F", "#2E6B30", "#8A4B08", "#7A2E5C", "#3D4F9F",
    )

    /** One point of the wave: [x] runs 0..1 across, [y] -1..1 around the middle row. */
    data class Point(val x: Float, val y: Float)

    /** FNV-1a over the trimmed name, so the seed is stable across runs and devices. */
    fun seedFor(name: String?): Long {
        var h = -0x340d631b7bdddcdbL
        for (c in name.orEmpty().trim()) {
            h = (h xor c.code.toLong()) * 0x100000001b3L
        }
        return h
    }

    fun accentFor(seed: Long): String = ACCENTS[Math.floorMod(seed, ACCENTS.size.toLong()).toInt()]

    /** [count] points of two summed sines whose frequencies and phases come from [seed]. */
    fun points(seed: Long, count: Int = 48): List<Point> {
        val r = Random(seed)
        val f1 = 1.5 + r.nextDouble() * 1.5
        val f2 = 3.0 + r.nextDouble() * 3.0
        val p1 = r.nextDouble() * 2 * PI
        val p2 = r.nextDouble() * 2 * PI
        val raw = List(count) { i ->
            val x = i / (count - 1.0)
            x to sin(2 * PI * f1 * x + p1) + 0.4 * sin(2 * PI * f2 * x + p2)
        }
        val peak = raw.maxOf { abs(it.second) }.takeIf { it > 0 } ?: 1.0
        return raw.map { (x, y) -> Point(x.toFloat(), (y / peak).toFloat()) }
    }
}
