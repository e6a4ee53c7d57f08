/*
 * Holds upload limits: a 10 MiB (10,485,760-byte) size cap, per-kind MIME allowlists checked by
 * isAllowed, and the "file" and "meta" part names.
 */
package app.aldebex.model

object MediaLimits {
    const val MAX_BYTES: Long = 10L * 1024 * 1024

    val PHOTO_MIME_TYPES = setOf("image/jpeg", "image/png", "image/webp")
    val VOICE_MIME_TYPES = setOf("audio/mp4", "audio/aac", "audio/ogg", "audio/mpeg", "audio/webm")

    /**
     * Set membership is an exact, case-sensitive string match, so a type like "image/JPEG" or one
     * carrying parameters is rejected.
     */
    fun isAllowed(kind: MediaKind, mimeType: String): Boolean =
        when (kind) {
            MediaKind.PHOTO -> mimeType in PHOTO_MIME_TYPES
            MediaKind.VOICE -> mimeType in VOICE_MIME_TYPES
        }

    const val PART_FILE = "file"
    const val PART_META = "meta"
}
