package app.aldebex.model

import kotlinx.serialization.Serializable

/** Why a talk cannot begin. */
@Serializable
enum class TalkReason {
  /**
   * Serialized by name, so renaming an entry changes the stored form.
   */
  NOT_GRANTED,
  OFFLINE,
  BUSY,
  QUIET_HOURS,
}
