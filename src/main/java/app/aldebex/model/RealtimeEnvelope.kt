/*
 * Wraps a payload with an id and a timestamp; seniorId may be missing when decoding and then
 * defaults to null.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class RealtimeEnvelope(
    val id: String,
    val at: Long,
    val seniorId: String? = null,
    val payload: RealtimePayload,
)
