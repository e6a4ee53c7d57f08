package app.aldebex.model

import kotlinx.serialization.Serializable

/** 캡션 모드. */
@Serializable
enum class CaptionMode {
    /** 항상 표시. */
    ALWAYS,

    /** 상황에 따라 자동 표시. */
    AUTO,

    /** 표시 안 함. */
    OFF,
}
