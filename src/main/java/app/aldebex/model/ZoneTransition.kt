/*
 * Serializable two-value enum of transition kinds, encoded by entry name.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class ZoneTransition { ENTER, EXIT }
