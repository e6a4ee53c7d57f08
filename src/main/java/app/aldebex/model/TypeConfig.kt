/*
 * Serializable settings holding a single scale value that defaults to 1.0 when absent.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class TypeConfig(
    val scale: Float = 1.0f,
)
