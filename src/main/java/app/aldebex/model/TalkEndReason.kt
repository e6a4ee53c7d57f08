/*
 * Lists why a talk session ended; kotlinx.serialization encodes each reason by its constant name,
 * so renaming one changes its serialized form.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Why a talk session ended.
 */
@Serializable
enum class TalkEndReason {
    HANGUP,
    DECLINED,
    NO_ANSWER,
    UNREACHABLE,
    CONNECTION_LOST,
    REVOKED,
    IDLE,
    TIME_LIMIT,
    SOS,
    BUSY,
    OTHER,
}
