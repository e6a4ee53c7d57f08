/*
 * Handles list-level actions on a senior's medication plans. Toggling a plan and deleting a plan
 * are each submitted through the inherited propose as a single change, not written to the config
 * directly.
 */
package app.aldebex.family.care

import androidx.lifecycle.viewModelScope
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.ConfigChange
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MedsViewModel(
    seniorId: String,
    seniors: SeniorsRepository,
    care: CareRepository,
) : CareViewModel(seniorId, seniors, care) {

    fun setEnabled(planId: String, enabled: Boolean) {
        // The plan is read from the currently loaded config; if there is no config or no matching
        // plan, nothing is proposed.
        val current = base.value.config?.medications?.firstOrNull { it.id == planId } ?: return
        if (current.enabled == enabled) return
        viewModelScope.launch {
            // 有効・無効の切り替えも提案（[CareViewModel.propose]）として出す。
            propose(listOf(ConfigChange.MedicationUpsert(current.copy(enabled = enabled))))
        }
    }

    /**
     * Returns the Job so the caller can wait for the proposal to finish.
     */
    fun delete(planId: String): Job =
        viewModelScope.launch {
            // 削除も提案（[CareViewModel.propose]）として出す。
            propose(listOf(ConfigChange.MedicationRemove(planId)))
        }
}
