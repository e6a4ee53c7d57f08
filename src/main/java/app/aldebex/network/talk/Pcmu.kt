package app.aldebex.network.talk

/**
 * The µ-law (G.711) fallback codec: 16 kHz PCM16 on the app side, 8 kHz
 * µ-law on the wire.
 */
object Pcmu {
    /** Encodes 16 kHz PCM16 → µ-law at 8 kHz (rate conversion: each pair
     *  of input samples is averaged to one output sample). */
    fun encode(pcm16k: ShortArray): ByteArray = ByteArray(pcm16k.size / 2) { i ->
        val s = (pcm16k[i * 2] + pcm16k[i * 2 + 1]) / 2
        // The sum is an Int, so two Shorts cannot overflow; an odd trailing input sample is
        // dropped by size / 2.
        encodeSample(s)
    }

    /** Decodes 8 kHz µ-law → PCM16 at 16 kHz (linear interpolation between
     *  neighbours, so the output is speech, not a stair). */
    fun decode(bytes: ByteArray): ShortArray {
        val out = ShortArray(bytes.size * 2)
        for (i in bytes.indices) {
            val here = decodeSample(bytes[i])
            // The last byte has no neighbour, so its in-between sample repeats it.
            val next = if (i + 1 < bytes.size) decodeSample(bytes[i + 1]) else here
            out[i * 2] = here
            out[i * 2 + 1] = ((here + next) / 2).toShort()
        }
        return out
    }

    fun encodeSample(sample: Int): Byte {
        val sign = if (sample < 0) 0x80 else 0
        var s = if (sample < 0) -sample else sample
        // CLIP + BIAS = 32767, so s never passes 15 bits and the search below can start at 0x4000.
        if (s > CLIP) s = CLIP
        s += BIAS
        var exponent = 7
        var mask = 0x4000
        // Finds the highest set bit from 14 down to 8; anything below 0x100 stays in exponent 0.
        while (exponent > 0 && s and mask == 0) {
            exponent--
            mask = mask shr 1
        }
        val mantissa = (s shr (exponent + 3)) and 0x0F
        // The µ-law byte goes on the wire with all bits inverted.
        return (sign or (exponent shl 4) or mantissa).inv().toByte()
    }

    fun decodeSample(b: Byte): Short {
        val u = b.toInt().inv() and 0xFF
        val sign = u and 0x80
        val exponent = (u shr 4) and 0x07
        val mantissa = u and 0x0F
        // Example: 0xFF inverts to 0, giving (0 + 0x84) − 0x84 = 0.
        val magnitude = ((mantissa shl 3) + BIAS) shl exponent
        val value = magnitude - BIAS
        return (if (sign != 0) -value else value).toShort()
    }

    private const val BIAS = 0x84
    private const val CLIP = 32635
}
