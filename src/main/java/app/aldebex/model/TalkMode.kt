package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * The two things a talk can be.
 *
 * Each draws on its own scope; see [TalkScopes.of].
 */
@Serializable
enum class TalkMode {
  /**
   * Serialized by name, so renaming an entry changes the stored form.
   */
  PTT,
  CALL,
}
