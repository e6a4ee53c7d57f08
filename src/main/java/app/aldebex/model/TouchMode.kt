/*
 * Serializable choice between tap and hold, used as TouchConfig's mode value.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class TouchMode { TAP, HOLD }
