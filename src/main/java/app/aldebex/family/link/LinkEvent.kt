/*
 * Sealed link events; Pending carries a senior's id and name.
 */
package app.aldebex.family.link

sealed interface LinkEvent {
  data class Pending(val seniorId: String, val seniorName: String) : LinkEvent
}
