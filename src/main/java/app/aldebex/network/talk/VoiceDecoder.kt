package app.aldebex.network.talk

import app.aldebex.model.TalkCodec

/** Decodes one talk codec's wire payloads back to 16-bit mono PCM. */
interface VoiceDecoder {
    /**
     * outputRate may change from one decoder to the next; SpeakerSink reopens its track when it
     * does.
     */
    val codec: TalkCodec
    /** Rate of the PCM this returns, so the playback track matches it. */
    val outputRate: Int
    /** Applies the codec configuration record (`extra_data`); no-op for
     *  codecs without one. */
    fun configure(config: ByteArray) = Unit
    /** Decodes one packet; null when it gives no PCM yet. */
    fun decode(packet: ByteArray): ShortArray?
    fun release()
}
