/*
 * Holds one edition's display data: senior labels, children, dedication text, drawable logo
 * resource and a voice-first flag that defaults to false.
 */
package app.aldebex.designsystem.edition

import androidx.annotation.DrawableRes

data class Edition(
  val id: String,
  val seniorAddress: String,
  val seniorDisplayName: String,
  val children: List<EditionChild>,
  val dedication: String,
  @DrawableRes val logo: Int,
  val voiceFirst: Boolean = false,
) {
  /**
   * Exact, case-sensitive name match; the first hit wins when names repeat, and null is returned
   * when none match.
   */
  fun child(name: String): EditionChild? = children.firstOrNull { it.name == name }
}
