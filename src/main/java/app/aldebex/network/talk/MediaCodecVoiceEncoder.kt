/*
 * Encodes 16 kHz mono PCM frames into Opus or AAC-ELD packets with an Android MediaCodec encoder.
 * The create function builds the format, finds a matching encoder, configures and starts it, and
 * returns null on any failure. For AAC-ELD it also primes the encoder with silence until
 * codec-specific data appears, which the config property then exposes. Each encode call queues one
 * frame and returns all packets that are already ready, so the packets may trail their input by
 * one or more calls.
 */
package app.aldebex.network.talk

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import app.aldebex.model.TalkCodec
import java.nio.ByteBuffer
import java.nio.ByteOrder

class MediaCodecVoiceEncoder private constructor(
    override val codec: TalkCodec,
    private val mediaCodec: MediaCodec,
) : VoiceEncoder {
    override val config: ByteArray?
        get() = configData
    /**
     * Written by encode when a codec-config buffer arrives; only AAC-ELD stores it.
     */
    @Volatile private var configData: ByteArray? = null
    private val info = MediaCodec.BufferInfo()
    private var presentationUs = 0L

    override fun encode(pcm: ShortArray): List<ByteArray> {
        val out = ArrayList<ByteArray>(2)
        // Waits up to 5 ms for an input slot. Without one, this frame is not encoded, but pending
        // output is still drained.
        val input = mediaCodec.dequeueInputBuffer(INPUT_WAIT_US)
        if (input >= 0) {
            mediaCodec.getInputBuffer(input)!!.apply {
                clear()
                // Converts the samples to little-endian 16-bit bytes before copying them into the
                // codec buffer.
                val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                bytes.asShortBuffer().put(pcm)
                put(bytes)
            }
            mediaCodec.queueInputBuffer(input, 0, pcm.size * 2, presentationUs, 0)
            // Presentation time follows the sample count at 16 kHz: 320 samples → 20_000 µs.
            presentationUs += pcm.size * 1_000_000L / 16_000
        }
        while (true) {
            // Zero timeout, so only output that is ready now is returned.
            val output = mediaCodec.dequeueOutputBuffer(info, 0)
            if (output < 0) break
            val data = ByteArray(info.size)
            mediaCodec.getOutputBuffer(output)!!.apply { position(info.offset); get(data, 0, info.size) }
            mediaCodec.releaseOutputBuffer(output, false)
            when {
                // Config buffers are never returned as packets. For Opus they are discarded.
                info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 -> {
                    if (codec == TalkCodec.AAC_ELD) configData = data
                }
                // Empty non-config buffers are skipped.
                data.isNotEmpty() -> out.add(data)
            }
        }
        return out
    }

    override fun release() {
        runCatching { mediaCodec.stop() }
        runCatching { mediaCodec.release() }
    }

    companion object {
        private const val INPUT_WAIT_US = 5_000L

        fun create(codec: TalkCodec): MediaCodecVoiceEncoder? = runCatching {
            val format = when (codec) {
                TalkCodec.AAC_ELD ->
                    MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_AAC,
                        16_000,
                        1,
                    ).apply {
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD)
                        setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
                    }
                TalkCodec.OPUS ->
                    MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_OPUS,
                        16_000,
                        1,
                    ).apply { setInteger(MediaFormat.KEY_BIT_RATE, 24_000) }
                // Returns null from create; PCMU has no encoder here.
                TalkCodec.PCMU -> return null
            }
            // 2560 bytes holds 1280 16-bit samples, which is four 320-sample frames.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2560)
            // Unlike the decoder, there is no fallback by MIME type. A missing match yields null.
            val name = MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format) ?: return null
            val encoder = MediaCodec.createByCodecName(name)
            try {
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                encoder.start()
                MediaCodecVoiceEncoder(codec, encoder).also { e ->
                    if (codec == TalkCodec.AAC_ELD) {
                        // Feed silence until the encoder emits its codec config
                        repeat(4) {
                            if (e.config == null) e.encode(ShortArray(320))
                        }
                        // An AAC-ELD encoder that never produced config is released and not
                        // returned.
                        if (e.config == null) { e.release(); return null }
                    }
                }
            } catch (t: Throwable) {
                // Cleans up the codec after a configure, start or priming failure, then rethrows
                // so that runCatching yields null.
                runCatching { encoder.stop() }
                runCatching { encoder.release() }
                throw t
            }
        }.getOrNull()
    }
}
