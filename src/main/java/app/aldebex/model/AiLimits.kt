package app.aldebex.model

/** Size and count limits for AI requests. */
object AiLimits {
    // Free-text inputs.
    const val USER_TEXT_MAX = 500
    const val ASSISTANT_TEXT_MAX = 2000

    // Proxy payloads.
    const val MESSAGES_MAX = 40
    /**
     * 32 * 1024 = 32,768 bytes.
     */
    const val MESSAGES_MAX_BYTES = 32 * 1024
    const val TOOL_RESULT_MAX = 4000
    const val TOOL_RESULTS_HARD_MAX = 16
    const val TOOL_ROUNDS_MAX = 8

    // Agent screen/contact snapshots.
    const val SCREEN_MAX = 40
    const val CONTACTS_MAX = 60
    const val HINTS_MAX = 20
    const val HINT_MAX_CHARS = 40
    const val CONTACT_NAME_MAX = 80
    const val CONTACT_ID_MAX = 100

    // Multipart uploads.
    const val IMAGE_MAX_BYTES = 6L * 1024 * 1024
    const val AUDIO_MAX_BYTES = 2L * 1024 * 1024
    /**
     * In milliseconds: 30,000 ms is 30 seconds.
     */
    const val AUDIO_MAX_MS = 30_000L
    val IMAGE_MIME_TYPES = setOf("image/jpeg", "image/png")
    /**
     * Several MIME spellings for the same WAV audio.
     */
    val AUDIO_WAV_TYPES = setOf("audio/wav", "audio/x-wav", "audio/wave", "audio/vnd.wave")
    val AUDIO_OGG_TYPES = setOf("audio/ogg", "audio/opus")

    // Read-aloud.
    const val SPEAK_TEXT_MAX = 400
    /**
     * Speaking-rate range runs from 0.7 to 1.3.
     */
    const val SPEAK_RATE_MIN = 0.7f
    const val SPEAK_RATE_MAX = 1.3f
    const val SPEAK_AUDIO_TYPE = "audio/ogg"

    // Multipart part label for image parts.
    const val PART_IMAGE = "image"
}
