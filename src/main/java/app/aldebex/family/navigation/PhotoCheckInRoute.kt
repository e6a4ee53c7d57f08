package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/**
 * 안부 사진 체크인 화면 라우트.
 */
@Serializable
data class PhotoCheckInRoute(
    val seniorId: String,
    val requestNow: Boolean = false,
)
