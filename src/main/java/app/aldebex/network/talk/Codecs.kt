/*
 * Constants for the talk package. FRAME_SAMPLES is derived from them, so changing the rate or the
 * frame length updates it.
 */
package app.aldebex.network.talk

// Talk audio capture format: 16 kHz, 20 ms frames.
private const val MIME_OPUS = "audio/opus"
private const val MIME_AAC = "audio/mp4a-latm"
internal const val CAPTURE_RATE = 16000
internal const val FRAME_MS = 20
internal const val FRAME_SAMPLES = CAPTURE_RATE * FRAME_MS / 1000 // 320
