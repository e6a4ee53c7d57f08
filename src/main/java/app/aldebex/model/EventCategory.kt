/*
 * Defines seven event categories that kotlinx.serialization encodes by constant name.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class EventCategory {
    MEDS, LOCATION, SOS, MOOD, DEVICE, FAMILY, MESSAGES
}
