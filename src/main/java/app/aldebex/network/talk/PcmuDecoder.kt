package app.aldebex.network.talk

import app.aldebex.model.TalkCodec

/** µ-law decode to 16 kHz PCM16. Always available (pure Kotlin). */
class PcmuDecoder : VoiceDecoder {
    override val codec = TalkCodec.PCMU
    /**
     * Pcmu.decode emits two samples per byte, turning 8 kHz into 16 kHz.
     */
    override val outputRate = 16_000
    override fun decode(packet: ByteArray) = Pcmu.decode(packet)
    override fun release() = Unit
}
