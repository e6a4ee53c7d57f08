package app.aldebex.network.talk

import android.os.Build
import app.aldebex.model.TalkCodec

/**
 * Picks the best talk codecs on *this* device.
 *
 * Candidate order is Opus → AAC-ELD → µ-law: quality first, availability
 * as backstop, and µ-law last because it is always available.
 */
object VoiceCodecs {
    /** The encoder for the send path. [prefer], when given, is tried first;
     *  Opus needs API 29+, and µ-law is the final fallback. */
    fun bestEncoder(prefer: TalkCodec? = null): VoiceEncoder {
        // PCMU is a candidate only through prefer; distinct removes a prefer that repeats a
        // default.
        for (codec in listOfNotNull(prefer, TalkCodec.OPUS, TalkCodec.AAC_ELD).distinct()) {
            // Also skips Opus when it is the preferred codec.
            if (codec == TalkCodec.OPUS && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) continue
            if (codec == TalkCodec.PCMU) return PcmuEncoder()
            // When create returns null, the next candidate is tried.
            MediaCodecVoiceEncoder.create(codec)?.let { return it }
        }
        return PcmuEncoder()
    }

    fun decoder(codec: TalkCodec): VoiceDecoder = MediaCodecVoiceDecoder.create(codec)
}
