package app.aldebex.model

import kotlinx.serialization.Serializable

/** State of a talk access request. */
@Serializable
enum class TalkAccessChange {
    /**
     * Serialized by constant name, so renaming one changes the wire format.
     */
    ASKED,
    GRANTED,
    DECLINED,
}
