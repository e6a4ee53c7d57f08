package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * One capability grant. Exactly the fields relevant to the grant's kind are
 * set; the others are null.
 */
@Serializable
data class Grant(
    val scope: Scope,
    /** For TOGGLE scopes. */
    val enabled: Boolean = false,
    /** For LOCATION. */
    val location: LocationMode? = null,
    /** For EDIT scopes. */
    val edit: EditMode? = null,
    /** Null means the grant never expires. */
    val expiresAt: Long? = null,
) {
    /**
     * Only the two mode fields are checked, so enabled may hold any value for every kind.
     */
    fun isWellFormed(): Boolean = when (scope.kind) {
        ScopeKind.LOCATION -> location != null && edit == null
        ScopeKind.EDIT -> edit != null && location == null
        ScopeKind.TOGGLE -> location == null && edit == null
    }

    /**
     * Expiry is inclusive: when now equals expiresAt, the grant already counts as expired.
     */
    fun isExpired(now: Long): Boolean = expiresAt != null && now >= expiresAt

    /** True if this grant allows *anything* for its scope, at any mode. */
    fun isOn(): Boolean = when (scope.kind) {
        // A missing mode reads as OFF, so a malformed grant answers false instead of throwing.
        ScopeKind.LOCATION -> (location ?: LocationMode.OFF) != LocationMode.OFF
        ScopeKind.EDIT -> (edit ?: EditMode.OFF) != EditMode.OFF
        ScopeKind.TOGGLE -> enabled
    }

    companion object {
        /**
         * enabled mirrors the mode to keep it consistent, though isOn reads the mode for this
         * kind.
         */
        fun location(mode: LocationMode, expiresAt: Long? = null) =
            Grant(Scope.LOCATION, enabled = mode != LocationMode.OFF, location = mode, expiresAt = expiresAt)

        fun edit(scope: Scope, mode: EditMode, expiresAt: Long? = null): Grant {
            require(scope.kind == ScopeKind.EDIT) { "$scope is not an edit scope" }
            return Grant(scope, enabled = mode != EditMode.OFF, edit = mode, expiresAt = expiresAt)
        }

        fun toggle(scope: Scope, on: Boolean, expiresAt: Long? = null): Grant {
            require(scope.kind == ScopeKind.TOGGLE) { "$scope is not a toggle scope" }
            return Grant(scope, enabled = on, expiresAt = expiresAt)
        }
    }
}
