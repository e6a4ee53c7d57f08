/*
 * Declares a kotlinx-serializable enum of two SOS triggers: BUTTON and VOICE.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class SosTrigger { BUTTON, VOICE }
