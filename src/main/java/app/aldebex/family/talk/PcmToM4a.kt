/*
 * Encodes a whole mono sample array in one blocking loop, feeding input chunks and draining output
 * on the same pass. The muxer starts only when the encoder reports its output format. The codec
 * and the muxer are released in finally blocks, and any exception becomes false.
 */
package app.aldebex.family.talk

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * mono の 16bit PCM を AAC-LC の m4a へエンコードする。
 * MediaCodec（aac）の出力を MediaMuxer で MPEG-4 に書き出す。
 */
object PcmToM4a {
    /** 書き出せたら真。失敗時は false を返す。 */
    fun write(pcm: ShortArray, rate: Int, out: File): Boolean = runCatching {
        val mime = MediaFormat.MIMETYPE_AUDIO_AAC
        val fmt = MediaFormat.createAudioFormat(mime, rate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 48_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
        }
        val codec = MediaCodec.createEncoderByType(mime)
        try {
        codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
        var track = -1
        var muxing = false
        val info = MediaCodec.BufferInfo()
        var pos = 0
        var inputDone = false
        var outputDone = false
        while (!outputDone) {
            if (!inputDone) {
                val idx = codec.dequeueInputBuffer(10_000)
                if (idx >= 0) {
                    val buf = codec.getInputBuffer(idx)!!
                    buf.clear()
                    // Each chunk holds at most 2048 samples, which is 4096 bytes and within the 16
                    // KiB maximum input size. Once pos reaches the end, an empty buffer with the
                    // end-of-stream flag is queued instead.
                    val n = minOf(2048, pcm.size - pos)
                    if (n <= 0) {
                        codec.queueInputBuffer(idx, 0, 0, pos * 1_000_000L / rate, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        // リトルエンディアンのバイト列に詰め替えて入力バッファへ複写する。
                        val bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
                        bytes.asShortBuffer().put(pcm, pos, n)
                        buf.put(bytes)
                        // The timestamp is in microseconds, counted from the samples already
                        // queued: at 16000 Hz, a pos of 2048 gives 128000 µs.
                        codec.queueInputBuffer(idx, 0, n * 2, pos * 1_000_000L / rate, 0)
                        pos += n
                    }
                }
            }
            val oi = codec.dequeueOutputBuffer(info, 10_000)
            when {
                oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    track = muxer.addTrack(codec.outputFormat) // 出力フォーマット確定時に track を追加
                    muxer.start()
                    muxing = true
                }
                oi >= 0 -> {
                    val buf = codec.getOutputBuffer(oi)!!
                    // Codec-config buffers are skipped, and nothing is written before the muxer
                    // has started.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0 && muxing) {
                        buf.position(info.offset)
                        buf.limit(info.offset + info.size)
                        muxer.writeSampleData(track, buf, info)
                    }
                    codec.releaseOutputBuffer(oi, false)
                    // The loop ends only when the encoder signals end-of-stream on its output
                    // side. Reaching the end of the input alone is not enough.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                }
            }
        }
        codec.stop()
        if (muxing) muxer.stop()
        // Success needs a started muxer and a non-empty file. A muxer that never started is not
        // stopped.
        muxing && out.length() > 0
        } finally {
            muxer.release()
        }
        } finally {
            codec.release()
        }
    }.getOrDefault(false)
}
