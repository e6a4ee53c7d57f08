package app.aldebex.model

import kotlinx.serialization.Serializable

/** The two parties to a talk. */
@Serializable
enum class TalkParty {
  /**
   * Serialized by name, so renaming an entry changes the stored form.
   */
  MEMBER,
  SENIOR,
}
