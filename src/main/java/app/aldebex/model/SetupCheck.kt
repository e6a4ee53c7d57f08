/*
 * Names the senior-phone setup checks; SetupHealth looks up an item's state by one of these
 * values.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

/** A piece of senior-phone setup health. */
@Serializable
enum class SetupCheck {
    HOME_ROLE,
    NOTIFICATIONS,
    EXACT_ALARMS,
    FULL_SCREEN_INTENT,
    CALL_PHONE,
    MICROPHONE,
    CAMERA,
    LOCATION,
    BACKGROUND_LOCATION,
    BATTERY_OPTIMIZATION,
}
