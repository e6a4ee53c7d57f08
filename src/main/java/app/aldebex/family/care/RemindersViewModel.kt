package app.aldebex.family.care

import androidx.lifecycle.viewModelScope
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.ConfigChange
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** All reminders for a senior, plus delete. */
class RemindersViewModel(
    seniorId: String,
    seniors: SeniorsRepository,
    care: CareRepository,
) : CareViewModel(seniorId, seniors, care) {

    /** Proposes removing the reminder. */
    fun delete(reminderId: String): Job =
        viewModelScope.launch { propose(listOf(ConfigChange.ReminderRemove(reminderId))) }
}
