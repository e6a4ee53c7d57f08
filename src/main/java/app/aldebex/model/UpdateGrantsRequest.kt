/*
 * Serializable wrapper around a list of Grant values; grants has no default, so decoding requires
 * it.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateGrantsRequest(val grants: List<Grant>)
