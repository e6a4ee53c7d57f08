/*
 * Produces Grant lists: a suggested starter set, an all-off set with one entry per Scope, and a
 * cleaner for arbitrary lists. normalize drops entries failing isWellFormed and keeps the last
 * grant when a scope repeats, because associateBy overwrites earlier keys. For example,
 * STATUS_VIEW true followed by STATUS_VIEW false yields false. The result is sorted by Scope
 * ordinal.
 */
package app.aldebex.model

object Grants {

    /** Default grants proposed for a newly added member. */
    fun suggestedForNewMember(): List<Grant> = listOf(
        Grant.location(LocationMode.SOS_ONLY),
        Grant.toggle(Scope.PHOTO_REQUEST, true),
        Grant.toggle(Scope.DEVICE_RING, true),
        Grant.edit(Scope.CONTACTS_EDIT, EditMode.ASK),
        Grant.edit(Scope.REMINDERS_EDIT, EditMode.ASK),
        Grant.edit(Scope.MEDS_EDIT, EditMode.ASK),
        Grant.edit(Scope.BLUEPRINT_PROPOSE, EditMode.ASK),
        Grant.edit(Scope.MODULES_TOGGLE, EditMode.ASK),
        Grant.toggle(Scope.STATUS_VIEW, true),
        Grant.toggle(Scope.MEDS_VIEW, true),
        Grant.toggle(Scope.MOOD_VIEW, true),
        Grant.toggle(Scope.ALERTS_SOS, true),
        Grant.toggle(Scope.ALBUM_SEND, true),
    )

    /** One grant per scope, each switched off. */
    fun none(): List<Grant> = Scope.entries.map { s ->
        when (s.kind) {
            // The when is used as a value, so a new ScopeKind entry fails to compile until it gets
            // a branch here.
            ScopeKind.LOCATION -> Grant.location(LocationMode.OFF)
            ScopeKind.EDIT -> Grant.edit(s, EditMode.OFF)
            ScopeKind.TOGGLE -> Grant.toggle(s, false)
        }
    }

    /** normalize: drop invalid forms, unique per scope, stable order. */
    fun normalize(grants: List<Grant>): List<Grant> =
        grants.filter { it.isWellFormed() }
            .associateBy { it.scope }
            .values
            .sortedBy { it.scope.ordinal }
}
