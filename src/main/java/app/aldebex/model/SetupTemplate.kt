/*
 * Defines five serializable setup template choices as fixed enum constants.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class SetupTemplate {
    LOW_VISION,
    SHAKY_HANDS,
    NEWCOMER,
    SIMPLEST,
    STANDARD,
}
