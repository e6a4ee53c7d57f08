/*
 * Decodes Opus and AAC-ELD talk packets into 16-bit PCM with an Android MediaCodec decoder. Each
 * decode call queues at most one packet, then drains every output buffer that is ready and joins
 * them into one array. The mediaCodec field is the only decoder state: open replaces it, release
 * clears it, and a null field makes decode return null. The companion factory sends PCMU to
 * PcmuDecoder, so this class only ever handles the two compressed codecs.
 */
package app.aldebex.network.talk

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import app.aldebex.model.TalkCodec
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Hardware decode through `MediaCodec` for the compressed talk codecs. The Opus
 * decoder is opened on the first packet; the AAC-ELD decoder is opened once its
 * config arrives through [configure].
 */
class MediaCodecVoiceDecoder private constructor(
    override val codec: TalkCodec,
) : VoiceDecoder {
    private var mediaCodec: MediaCodec? = null
    private val info = MediaCodec.BufferInfo()
    /**
     * Input timestamp in microseconds. It advances by a fixed 20_000 for each queued packet,
     * whatever the packet's real length.
     */
    private var presentationUs = 0L
    /**
     * Starts at the codec's nominal rate. It is overwritten when the decoder reports a new output
     * format, and outputRate reads it without any other locking.
     */
    @Volatile
    private var rate =
        if (codec == TalkCodec.OPUS) 48_000
        else 16_000

    override val outputRate: Int
        get() = rate

    /**
     * Returns whether a running decoder was installed. It first releases any existing decoder, so
     * a repeated configure replaces the old one. Any exception leaves mediaCodec null.
     */
    private fun open(config: ByteArray?): Boolean {
        release()
        mediaCodec = runCatching {
            val format = when (codec) {
                TalkCodec.AAC_ELD ->
                    MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_AAC,
                        16_000,
                        1,
                    ).apply {
                        setInteger(MediaFormat.KEY_IS_ADTS, 0)
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD)
                        // With no AAC-ELD config, the whole block yields null and no decoder is
                        // created.
                        val csd = config ?: return@runCatching null
                        setByteBuffer("csd-0", ByteBuffer.wrap(csd))
                    }
                TalkCodec.OPUS ->
                    MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_OPUS,
                        48_000,
                        1,
                    ).apply {
                        setByteBuffer("csd-0", ByteBuffer.wrap(OpusHeaders.head()))
                        setByteBuffer("csd-1", ByteBuffer.wrap(OpusHeaders.nanos(6_500_000)))
                        setByteBuffer("csd-2", ByteBuffer.wrap(OpusHeaders.nanos(80_000_000)))
                    }
                // PCMU never gets a MediaCodec here, because create routes it to PcmuDecoder.
                TalkCodec.PCMU -> return@runCatching null
            }
            // If no listed decoder matches the full format, it falls back to the platform default
            // for the MIME type.
            val name = MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format)
            val decoder =
                if (name != null) MediaCodec.createByCodecName(name)
                else MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            // On a configure or start failure, the new codec is released before rethrowing, and
            // runCatching then turns the failure into null.
            try {
                decoder.configure(format, null, null, 0)
                decoder.start()
            } catch (e: Throwable) {
                decoder.release()
                throw e
            }
            decoder
        }.getOrNull()
        return mediaCodec != null
    }

    override fun configure(config: ByteArray) {
        if (codec == TalkCodec.AAC_ELD) open(config)
    }

    override fun decode(packet: ByteArray): ShortArray? {
        // Only Opus opens lazily on the first packet. AAC-ELD returns null until configure has
        // installed a decoder.
        val decoder = mediaCodec ?: run { if (codec == TalkCodec.OPUS && open(null)) mediaCodec else null } ?: return null
        return runCatching {
            // Waits up to 5 ms for an input slot. If none is free, this packet is dropped, but
            // output from earlier packets is still drained.
            val input = decoder.dequeueInputBuffer(5_000)
            if (input >= 0) {
                decoder.getInputBuffer(input)!!.apply { clear(); put(packet) }
                decoder.queueInputBuffer(input, 0, packet.size, presentationUs, 0)
                presentationUs += 20_000
            }
            var decoded: ShortArray? = null
            while (true) {
                // Blocks up to 5 ms for the first buffer, then polls with zero wait so that only
                // buffers already ready are collected.
                val output = decoder.dequeueOutputBuffer(info, if (decoded == null) 5_000 else 0)
                when {
                    // A format change updates outputRate and keeps looping for real output.
                    output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ->
                        rate = decoder.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    // Any other negative code, such as try-again-later, ends the drain.
                    output < 0 -> break
                    else -> {
                        decoder.getOutputBuffer(output)!!.apply {
                            position(info.offset)
                            limit(info.offset + info.size)
                        }.let { buffer ->
                            val pcm = ShortArray(info.size / 2)
                            buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
                            decoder.releaseOutputBuffer(output, false)
                            // Several buffers from one call are concatenated in order.
                            decoded = if (decoded == null) pcm else decoded + pcm
                        }
                    }
                }
            }
            // Null when no PCM came out in this call, for example while the decoder is still
            // buffering.
            decoded
        }.getOrNull()
    }

    override fun release() {
        // Stop and release failures are ignored so that the field is always cleared.
        mediaCodec?.let { runCatching { it.stop() }; runCatching { it.release() } }
        mediaCodec = null
    }

    companion object {
        fun create(codec: TalkCodec): VoiceDecoder = when (codec) {
            TalkCodec.PCMU -> PcmuDecoder()
            else -> MediaCodecVoiceDecoder(codec)
        }
    }
}
