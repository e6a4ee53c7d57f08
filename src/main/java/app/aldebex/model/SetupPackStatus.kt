/*
 * Lists the three states a setup pack can be in, serializable with kotlinx.serialization.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class SetupPackStatus { ACTIVE, CLAIMED, EXPIRED }
