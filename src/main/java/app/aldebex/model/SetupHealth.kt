/*
 * Derives setup health from reported items: MISSING or DEGRADED ones need attention, and healthy
 * means none do.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * The senior phone's setup health: permissions, notifications, exact alarms, etc.
 */
@Serializable
data class SetupHealth(
    val items: List<SetupHealthItem> = emptyList(),
) {
    val needsAttention: List<SetupHealthItem>
        get() = items.filter { it.state == CheckState.MISSING || it.state == CheckState.DEGRADED }

    val isHealthy: Boolean get() = needsAttention.isEmpty()

    /**
     * The first matching item wins on duplicates; returns null if the check is absent.
     */
    fun stateOf(check: SetupCheck): CheckState? = items.firstOrNull { it.check == check }?.state
}
