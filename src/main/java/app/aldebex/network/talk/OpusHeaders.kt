package app.aldebex.network.talk

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Codec-specific data for MediaCodec's Opus decoder: the OpusHead header and
 * 8-byte nanosecond values.
 */
object OpusHeaders {
    /**
     * Counted in 48 kHz samples: 312 is 6.5 ms, matching the decoder's codec delay.
     */
    const val PRE_SKIP = 312

    /**
     * 19 bytes: 8 magic, version, channels, 2 pre-skip, 4 rate, 2 gain, mapping family.
     */
    fun head(rate: Int = 16_000, channels: Int = 1): ByteArray =
        ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("OpusHead".toByteArray(Charsets.US_ASCII))
            put(1) // version
            put(channels.toByte())
            putShort(PRE_SKIP.toShort())
            putInt(rate)
            putShort(0) // output gain
            put(0) // channel mapping family
        }.array()

    /**
     * Native byte order, unlike the little-endian OpusHead.
     */
    fun nanos(value: Long): ByteArray = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(value).array()
}
