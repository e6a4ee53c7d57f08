/*
 * Serializable five-value status enum, encoded by constant name.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class LinkStatus {
    PENDING,

    ACTIVE,

    REJECTED,

    REVOKED,

    LEFT,
}
