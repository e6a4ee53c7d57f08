/*
 * Fixed set of upload purposes used as MediaUploadMeta.purpose; constants serialize by name, so
 * renaming one changes the encoded value.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * 업로드 용도.
 */
@Serializable
enum class MediaPurpose {
    PHOTO_CHECKIN,
    ALBUM,
    VOICE_NOTE,
    CONTACT_PHOTO,
    MEDICATION_PHOTO,
}
