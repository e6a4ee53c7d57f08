package app.aldebex.model

/**
 * A talk frame.
 *
 * ```
 * +0  kind    1 = audio, 2 = config
 * +1  codec   codec id
 * +2  seq     uint16 BE
 * +4  t       uint32 BE, the low 32 bits of the time in ms
 * +8  payload the codec's own bytes
 * ```
 */
object TalkFrames {
  const val KIND_AUDIO = 1
  const val KIND_CONFIG = 2

  /** The largest payload a frame may carry. */
  const val MAX_PAYLOAD = 1024

  /**
   * Fixed header size from the layout above; the payload always starts at this offset.
   */
  const val HEADER = 8

  /** [HEADER] + [MAX_PAYLOAD]: the biggest valid frame. */
  const val MAX_FRAME = HEADER + MAX_PAYLOAD

  fun encode(
      kind: Int,
      codec: TalkCodec,
      seq: Int,
      timeMs: Long,
      payload: ByteArray,
      offset: Int = 0,
      length: Int = payload.size,
  ): ByteArray {
    // Offset is not checked here; if offset + length runs past payload, arraycopy throws.
    require(length in 0..MAX_PAYLOAD) { "payload of $length bytes" }
    val frame = ByteArray(HEADER + length)
    frame[0] = kind.toByte()
    frame[1] = codec.id.toByte()
    // Only the low 16 bits of seq are kept, so 70000 goes out as 4464.
    frame[2] = (seq ushr 8).toByte()
    frame[3] = seq.toByte()
    // Only the low 32 bits of the clock go on the wire.
    val t = timeMs and 0xFFFFFFFFL
    frame[4] = (t ushr 24).toByte()
    frame[5] = (t ushr 16).toByte()
    frame[6] = (t ushr 8).toByte()
    frame[7] = t.toByte()
    System.arraycopy(payload, offset, frame, HEADER, length)
    return frame
  }

  /** Checks size and kind without building a [Frame]. */
  fun isValid(bytes: ByteArray): Boolean =
      bytes.size in HEADER + 1..MAX_FRAME &&
          (bytes[0] == KIND_AUDIO.toByte() || bytes[0] == KIND_CONFIG.toByte())

  /** Null for anything that is not a frame. */
  fun decode(bytes: ByteArray): Frame? {
    // Valid frames are 9..1032 bytes, so a header with an empty payload decodes to null.
    if (!isValid(bytes)) return null
    val seq = ((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF)
    // Read as unsigned, so timeMs is 0..4294967295 and wraps about every 49.7 days.
    val timeMs =
        ((bytes[4].toLong() and 0xFF) shl 24) or
            ((bytes[5].toLong() and 0xFF) shl 16) or
            ((bytes[6].toLong() and 0xFF) shl 8) or
            (bytes[7].toLong() and 0xFF)
    return Frame(
        kind = bytes[0].toInt(),
        codec = bytes[1].toInt() and 0xFF,
        seq = seq,
        timeMs = timeMs,
        payload = bytes.copyOfRange(HEADER, bytes.size),
    )
  }

  class Frame(val kind: Int, val codec: Int, val seq: Int, val timeMs: Long, val payload: ByteArray)
}
