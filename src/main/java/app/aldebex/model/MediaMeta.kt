package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Metadata for a media asset.
 */
@Serializable
data class MediaMeta(
    val id: String,
    val seniorId: String,
    val kind: MediaKind,
    val purpose: MediaPurpose,
    val mimeType: String,
    val sizeBytes: Long,
    val uploadedBy: Actor,
    val createdAt: Long,
    val commandId: String? = null,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
    val durationMs: Long? = null,
)
