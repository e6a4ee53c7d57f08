/*
 * Home header layout: a card count, a compact clock that is off by default and a greeting that is
 * on by default.
 */
package app.aldebex.designsystem.home

data class HeaderShape(
  val cards: Int,
  val compactClock: Boolean = false,
  val greeting: Boolean = true,
)
