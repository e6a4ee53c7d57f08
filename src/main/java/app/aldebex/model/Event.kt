/*
 * Serializable event tied to a senior; its category comes from its payload.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class Event(
    val id: String,
    val seniorId: String,
    val at: Long,
    val actor: Actor,
    val payload: EventPayload,
) {
    /**
     * Getter with no backing field, so serialization skips it and reads it fresh.
     */
    val category: EventCategory get() = payload.category
}
