/*
 * Haptic strength choice; kotlinx.serialization encodes each entry by its name.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class HapticLevel { NORMAL, STRONG }
