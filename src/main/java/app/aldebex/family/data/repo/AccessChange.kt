package app.aldebex.family.data.repo

import app.aldebex.model.EditMode
import app.aldebex.model.GrantSet
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationMode
import app.aldebex.model.Scope
import app.aldebex.model.ScopeKind
import app.aldebex.model.SeniorSummary

/**
 * Tells whether the access a senior grants has narrowed between two snapshots.
 */
object AccessChange {
    /**
     * Higher rank means more location access; only the order matters, as ranks are only compared.
     */
    private fun rank(mode: LocationMode): Int = when (mode) {
        LocationMode.LIVE -> 3
        LocationMode.ASK -> 2
        LocationMode.SOS_ONLY -> 1
        LocationMode.OFF -> 0
    }

    // The rank that actually applies, which is our grant limited by the senior's
    // reported location mode, when there is one.
    private fun locationRank(s: SeniorSummary, grants: GrantSet): Int {
        val ours = rank(grants.locationMode())
        // If any part of the chain is null, our grant alone sets the rank.
        val theirs = s.status?.location?.mode?.let { rank(it) } ?: return ours
        return minOf(ours, theirs)
    }

    fun narrowed(before: SeniorSummary, after: SeniorSummary, now: Long): Boolean {
        // Nothing can be withdrawn from a link that was not active before.
        if (before.link.status != LinkStatus.ACTIVE) return false
        // Leaving ACTIVE, to any status, counts as narrowing.
        if (after.link.status != LinkStatus.ACTIVE) return true

        // The earlier grants are judged at their own snapshot's time, falling back
        // to now when that snapshot has no status.
        val beforeGrants = GrantSet(before.link.grants, before.status?.generatedAt ?: now)
        val afterGrants = GrantSet(after.link.grants, now)

        // One narrowed scope is enough; widening in another scope does not offset it.
        return Scope.entries.any { scope ->
            when (scope.kind) {
                // E.g. LIVE before (3), then the senior switches to ASK (2): 2 < 3, so narrowed
                // even with unchanged grants.
                ScopeKind.LOCATION -> locationRank(after, afterGrants) < locationRank(before, beforeGrants)
                ScopeKind.TOGGLE -> beforeGrants.isOn(scope) && !afterGrants.isOn(scope)
                // Moving between two non-OFF edit modes is not narrowing; only dropping to OFF is.
                ScopeKind.EDIT -> beforeGrants.editMode(scope) != EditMode.OFF &&
                    afterGrants.editMode(scope) == EditMode.OFF
            }
        }
    }
}
