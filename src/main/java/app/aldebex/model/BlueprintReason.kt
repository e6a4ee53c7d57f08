package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * 결론(Recommended blueprint) 아래에 사용자가 펼쳐볼 수 있는 "이 flow를 고른 이유" 항목.
 */
@Serializable
data class BlueprintReason(
    /** 안정 ID — 이유 항목의 키. */
    val key: String,
    /** UI 표시용 제목 라벨. */
    val title: String,
    /** UI 표시용 근거 설명. */
    val because: String,
)
