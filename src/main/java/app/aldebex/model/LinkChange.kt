package app.aldebex.model

import kotlinx.serialization.Serializable

/** What just changed for a link. */
@Serializable
enum class LinkChange { REQUESTED, APPROVED, REJECTED, REVOKED, LEFT, GRANTS_CHANGED }
