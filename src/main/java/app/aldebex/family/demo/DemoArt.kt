/*
 * Builds demo media entirely in memory: a seeded landscape picture returned as JPEG bytes, and a
 * short tone returned as WAV bytes. photo derives both its random jitter and its palette from the
 * seed, then paints sky, sun, hills, floor, pot and leaves onto one bitmap with a single reused
 * Paint. Later layers cover earlier ones, and each layer must set the shader, color or style it
 * needs first. chime synthesizes 16-bit samples, packs them little-endian and prepends a 44-byte
 * RIFF header.
 */
package app.aldebex.family.demo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlin.random.Random

/**
 * Programmatic art for the demo.
 * - photo(): a simple "sunlit room" scene (sky gradient + sun + hills + floor + plant)
 *   drawn with Canvas — quality-86 JPEG.
 * - chime(): a short app-generated arpeggio at 16 kHz/16-bit mono PCM WAV.
 */
object DemoArt {

    private val palettes = listOf(
        intArrayOf(0xFFFDE7C8.toInt(), 0xFFF6B48F.toInt(), 0xFF2F5E2B.toInt(), 0xFFE07A5F.toInt()),
        intArrayOf(0xFFD5F0ED.toInt(), 0xFF7ACFC9.toInt(), 0xFF3F7A3A.toInt(), 0xFFF0A63A.toInt()),
        intArrayOf(0xFFFBF1E6.toInt(), 0xFFF8CD86.toInt(), 0xFF1B4562.toInt(), 0xFFC5352B.toInt()),
        intArrayOf(0xFFE7EEF3.toInt(), 0xFFB9D3E6.toInt(), 0xFF2F5E2B.toInt(), 0xFF7A4B9A.toInt()),
    )

    fun photo(seed: Int, width: Int = 900, height: Int = 1200): ByteArray {
        val r = Random(seed)
        // Masking the sign bit keeps the index non-negative, so seed -1 gives 0x7FFFFFFF % 4 = 3.
        val p = palettes[(seed and 0x7FFFFFFF) % palettes.size]
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // sky gradient
        paint.shader = LinearGradient(0f, 0f, 0f, height * 0.7f, p[0], p[1], Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // sun
        val cx = width * 0.72f; val cy = height * 0.22f
        paint.shader = RadialGradient(cx, cy, width * 0.22f, 0xFFFFF4D6.toInt(), 0x00FFF4D6, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, width * 0.22f, paint)
        // The shader must be cleared, or the following solid-color circle would still be painted
        // with the gradient.
        paint.shader = null
        paint.color = 0xFFFFF6E0.toInt()
        c.drawCircle(cx, cy, width * 0.08f, paint)
        // hills
        for (i in 0 until 3) {
            val path = Path()
            val baseY = height * (0.55f + i * 0.08f)
            path.moveTo(0f, baseY)
            var x = 0f
            while (x <= width) {
                // The ridge amplitude is 5% of the height, so 60 px at height 1200. The wave
                // frequency rises with each hill, the seed shifts its phase, and random jitter
                // lifts it by up to 4 px. For width 900 the step is 37.5 px, giving 25 points from
                // 0 to 900.
                val y = baseY - (0.05f * (height * sin((1.4 + i * 0.5) * (x / width * Math.PI) + seed))).toFloat() - r.nextFloat() * 4
                path.lineTo(x, y); x += width / 24f
            }
            // Closing down to the bottom corners fills everything under the ridge, so each lower
            // hill hides the base of the previous one.
            path.lineTo(width.toFloat(), height.toFloat()); path.lineTo(0f, height.toFloat()); path.close()
            // The white mix drops from 0.45 to 0.27 to 0.09, so nearer hills keep more of the
            // palette color.
            paint.color = blend(p[2], 0xFFFFFFFF.toInt(), 0.45f - i * 0.18f)
            c.drawPath(path, paint)
        }
        // floor
        paint.color = 0xFFF3EDE3.toInt()
        c.drawRect(0f, height * 0.82f, width.toFloat(), height.toFloat(), paint)
        // plant pot
        paint.color = 0xFFB5651D.toInt()
        val potL = width * 0.18f; val potR = width * 0.42f
        val pot = Path().apply { moveTo(potL, height * 0.74f); lineTo(potR, height * 0.74f); lineTo(potR - width * 0.03f, height * 0.86f); lineTo(potL + width * 0.03f, height * 0.86f); close() }
        c.drawPath(pot, paint)
        // plant leaves (strokes + dots)
        paint.color = 0xFF3F7A3A.toInt(); paint.strokeWidth = width * 0.012f; paint.style = Paint.Style.STROKE
        for (i in 0 until 5) {
            c.drawLine(width * 0.30f, height * 0.74f, width * (0.22f + i * 0.04f), height * (0.6f + (i % 2) * 0.03f), paint)
        }
        // Without this reset the dots would be drawn as outlines.
        paint.style = Paint.Style.FILL
        for (i in 0 until 5) {
            paint.color = p[3]
            c.drawCircle(width * (0.22f + i * 0.04f), height * (0.6f + (i % 2) * 0.03f), width * 0.035f, paint)
        }

        ByteArrayOutputStream().also { out ->
            bmp.compress(Bitmap.CompressFormat.JPEG, 86, out)
            // The bitmap is unusable after recycle, so it comes only after compress.
            bmp.recycle()
            return out.toByteArray()
        }
    }

    /**
     * Each RGB channel is interpolated linearly and alpha is forced opaque; t = 0 yields a and t =
     * 1 yields b.
     */
    private fun blend(a: Int, b: Int, t: Float): Int {
        fun ch(x: Int, s: Int) = (x shr s) and 0xFF
        fun mix(x: Int, y: Int) = (x * (1 - t) + y * t).toInt().coerceIn(0, 255)
        return (0xFF shl 24) or (mix(ch(a, 16), ch(b, 16)) shl 16) or (mix(ch(a, 8), ch(b, 8)) shl 8) or mix(ch(a, 0), ch(b, 0))
    }

    fun chime(durationMs: Int = 3000, sampleRate: Int = 16000): ByteArray {
        // 16000 × 3000 / 1000 = 48000 samples.
        val n = sampleRate * durationMs / 1000
        val notes = doubleArrayOf(523.25, 659.25, 783.99, 659.25) // C5 E5 G5 E5
        val pcm = ShortArray(n)
        for (i in 0 until n) {
            val t = i.toDouble() / sampleRate
            // Each quarter of the samples gets one note; with 48000 samples, i = 12000 maps to
            // index 1.
            val freq = notes[(i * notes.size / n).coerceAtMost(notes.size - 1)]
            // simple decay envelope per segment
            val segLen = n / notes.size
            // The envelope falls from 0.5 toward 0 in each segment, so the peak is about 0.5 × 0.6
            // × 32767 ≈ 9830.
            val env = (1.0 - (i % segLen).toDouble() / segLen) * 0.5
            pcm[i] = (sin(2 * Math.PI * freq * t) * env * Short.MAX_VALUE * 0.6).toInt().toShort()
        }
        val dataBytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN).also { bb -> pcm.forEach { bb.putShort(it) } }.array()
        // WAV header
        val hdr = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size is the total length minus the 8 bytes of "RIFF" and this field.
            put("RIFF".toByteArray()); putInt(36 + dataBytes.size); put("WAVE".toByteArray())
            // A 16-byte fmt chunk: format 1 (PCM), one channel, and byte rate = sampleRate × 2
            // bytes.
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(sampleRate); putInt(sampleRate * 2)
            putShort(2); putShort(16); put("data".toByteArray()); putInt(dataBytes.size)
        }.array()
        return hdr + dataBytes
    }
}
