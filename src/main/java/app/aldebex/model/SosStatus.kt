/*
 * Declares a kotlinx-serializable enum of three SOS states: ACTIVE, ACKNOWLEDGED, RESOLVED.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class SosStatus { ACTIVE, ACKNOWLEDGED, RESOLVED }
