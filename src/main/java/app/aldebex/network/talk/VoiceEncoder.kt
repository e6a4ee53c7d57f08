package app.aldebex.network.talk

import app.aldebex.model.TalkCodec

/** Encodes 16 kHz mono PCM16 frames to one talk codec's wire payloads. */
interface VoiceEncoder {
    val codec: TalkCodec
    /** The codec configuration record the decoder needs (e.g. AAC's
     *  `extra_data`); `null` when the codec has none. */
    val config: ByteArray?
    /** Feeds one frame, returns the packets it produced. */
    fun encode(pcm: ShortArray): List<ByteArray>
    /**
     * PcmuEncoder holds no resources, so its release does nothing.
     */
    fun release()
}
