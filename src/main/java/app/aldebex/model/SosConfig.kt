/*
 * Serializable settings where fields absent from input decode to their defaults, true and 5.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class SosConfig(
    val alwaysVisible: Boolean = true,
    val cancelCountdownS: Int = 5,
)
