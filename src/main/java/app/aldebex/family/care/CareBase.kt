package app.aldebex.family.care

import app.aldebex.family.core.UiText
import app.aldebex.model.EditMode
import app.aldebex.model.GrantSet
import app.aldebex.model.Proposal
import app.aldebex.model.Scope
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.SeniorSummary

/**
 * The senior summary plus config shared by the Care tabs. [name] prefers the senior's
 * address-as form and uses the display name when that is blank; it is empty when there
 * is no address-as form.
 */
data class CareBase(
    val senior: SeniorSummary? = null,
    val config: SeniorConfigView? = null,
    val proposals: List<Proposal> = emptyList(),
    val loading: Boolean = true,
    val error: UiText? = null,
    /** Whether the AI assistant can be offered to the senior; nothing in this app turns it off. */
    val aiEnabled: Boolean = true,
) {
    /**
     * A missing senior also yields "", while a blank address-as form falls back to the display
     * name.
     */
    val name: String get() = senior?.addressAs?.ifBlank { senior.displayName } ?: ""
    /**
     * Edit mode is OFF until a senior is loaded; after that it comes from the link's grants for
     * the given scope.
     */
    fun mode(scope: Scope): EditMode = senior?.let { GrantSet(it.link.grants).editMode(scope) } ?: EditMode.OFF

    /** Ids targeted by pending proposals. */
    val pendingIds: Set<String> get() = pendingTargets(proposals)
}
