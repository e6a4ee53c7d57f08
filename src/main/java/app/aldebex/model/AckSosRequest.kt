/*
 * Serializable request body whose single message field is optional and defaults to null.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class AckSosRequest(val message: String? = null)
