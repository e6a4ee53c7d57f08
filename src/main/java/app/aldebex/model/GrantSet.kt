package app.aldebex.model

/**
 * The queryable form of a grant list.
 *
 * Dropped on construction:
 *  - a grant that is not well-formed (one field for the right kind)
 *  - a grant that has passed its [Grant.expiresAt], when [now] is given
 *
 * Both are treated as "not present" rather than making every accessor
 * defensive.
 */
class GrantSet(grants: List<Grant>, private val now: Long? = null) {
    /**
     * Filtering runs before associateBy, so with duplicate scopes the last surviving grant wins
     * and a dropped grant never hides a valid one.
     */
    private val byScope: Map<Scope, Grant> = grants
        .filter { it.isWellFormed() && (now == null || !it.isExpired(now)) }
        .associateBy { it.scope }

    fun grant(scope: Scope): Grant? = byScope[scope]

    /** A closed gate is a valid answer, not an absence of one. */
    fun locationMode(): LocationMode = byScope[Scope.LOCATION]?.location ?: LocationMode.OFF

    fun editMode(scope: Scope): EditMode {
        // Throws for a non-edit scope even when no grant is held for it.
        require(scope.kind == ScopeKind.EDIT) { "$scope is not an edit scope" }
        return byScope[scope]?.edit ?: EditMode.OFF
    }

    fun isOn(scope: Scope): Boolean = byScope[scope]?.isOn() ?: false

    /**
     * Whether a request for the user's location goes through.
     *
     * `ASK` answers false here, like `OFF`: it fails closed.
     */
    fun canSeeLocation(sosActive: Boolean): Boolean = when (locationMode()) {
        LocationMode.LIVE -> true
        LocationMode.ASK -> false
        LocationMode.SOS_ONLY -> sosActive
        LocationMode.OFF -> false
    }

    /** Whether events of [category] reach the member who holds these grants. */
    fun seesEvents(category: EventCategory): Boolean = when (category) {
        EventCategory.MEDS -> isOn(Scope.MEDS_VIEW)
        // Location events show only in ASK or LIVE mode; any other mode hides them.
        EventCategory.LOCATION -> locationMode() == LocationMode.ASK || locationMode() == LocationMode.LIVE
        EventCategory.SOS -> isOn(Scope.ALERTS_SOS)
        EventCategory.MOOD -> isOn(Scope.MOOD_VIEW)
        EventCategory.DEVICE -> isOn(Scope.STATUS_VIEW)
        EventCategory.FAMILY, EventCategory.MESSAGES -> true
    }

    /**
     * Sorting by scope ordinal gives the same order however the input grants were ordered.
     */
    fun toList(): List<Grant> = byScope.values.sortedBy { it.scope.ordinal }
}
