package app.aldebex.model

import kotlinx.serialization.Serializable

/** 한 점검 항목의 판정. */
@Serializable
enum class CheckState {
    /**
     * Works fully, unlike DEGRADED, which works but is unstable.
     */
    OK,

    /** 안 됨. */
    MISSING,

    /** 되지만 불안정. */
    DEGRADED,

    /** 짚을 게 없음. */
    NOT_NEEDED,
}
