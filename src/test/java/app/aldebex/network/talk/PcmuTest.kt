/*
 * Checks the Pcmu µ-law codec: 320 samples encode to 160 bytes and decode back to 320 close to the
 * input. Sign survives, and 40000 encodes as 32635 does.
 */
package app.aldebex.network.talk

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PcmuTest {
    @Test
    fun toneRoundTripsThroughMuLaw() {
        // A 440 Hz tone sampled at 16 kHz, with a peak of 8000.
        val tone = ShortArray(320) { (8000 * sin(2 * PI * 440 * it / 16_000)).toInt().toShort() }
        val wire = Pcmu.encode(tone)
        assertEquals(160, wire.size)
        val back = Pcmu.decode(wire)
        assertEquals(320, back.size)
        // Allow for the µ-law step and the 2:1 resampling; a broken codec is off by thousands.
        val worst = tone.indices.drop(2).maxOf { abs(tone[it] - back[it]) }
        assertTrue("worst error $worst", worst < 800)
    }

    @Test
    fun samplesKeepSignAndClipAtTheTop() {
        assertEquals(0, Pcmu.decodeSample(Pcmu.encodeSample(0)).toInt())
        assertTrue(Pcmu.decodeSample(Pcmu.encodeSample(-1000)) < 0)
        assertEquals(Pcmu.encodeSample(32635), Pcmu.encodeSample(40000))
    }
}
