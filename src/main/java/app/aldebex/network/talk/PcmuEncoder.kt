package app.aldebex.network.talk

import app.aldebex.model.TalkCodec

/**
 * µ-law encode. Always available (pure Kotlin — no `MediaCodec`); it is the
 * codec that keeps talkback alive when every hardware path is unavailable.
 * Fixed 8 kHz wire rate, no in-band configuration record.
 */
class PcmuEncoder : VoiceEncoder {
    override val codec = TalkCodec.PCMU
    /**
     * Null, so Sender.beginStream pushes no kind-2 frame.
     */
    override val config: ByteArray? = null
    /**
     * One packet per frame, half the input length: 320 samples become 160 bytes.
     */
    override fun encode(pcm: ShortArray): List<ByteArray> = listOf(Pcmu.encode(pcm))
    override fun release() = Unit
}
