package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * 업로드 메타데이터.
 *
 * @param kind 매체 종류.
 * @param purpose 업로드 용도.
 * @param mimeType MIME 타입.
 * @param seniorId 대상 분 id. null 허용.
 * @param commandId 연결할 명령 id. null 허용.
 * @param widthPx 사진 폭.
 * @param heightPx 사진 높이.
 * @param durationMs 음성 녹음 길이.
 */
@Serializable
data class MediaUploadMeta(
    val kind: MediaKind,
    val purpose: MediaPurpose,
    val mimeType: String,
    val seniorId: String? = null,
    val commandId: String? = null,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
    val durationMs: Long? = null,
)
