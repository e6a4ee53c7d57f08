/*
 * Serializable enum of the three kinds that Actor.kind can hold.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable enum class ActorKind { SENIOR, FAMILY, SYSTEM }
