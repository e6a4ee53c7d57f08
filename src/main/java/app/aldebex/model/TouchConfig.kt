/*
 * Serializable touch settings whose defaults fill any missing keys: tap mode, zero hold, 250 ms
 * debounce.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class TouchConfig(
    val mode: TouchMode = TouchMode.TAP,
    val holdMs: Int = 0,
    val debounceMs: Int = 250,
)
