/*
 * Serializable enum of three confirmation levels: standard, explicit and double.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class ConfirmLevel {
    STANDARD,
    EXPLICIT,
    DOUBLE,
}
