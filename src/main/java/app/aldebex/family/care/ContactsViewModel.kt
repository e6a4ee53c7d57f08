package app.aldebex.family.care

import androidx.lifecycle.viewModelScope
import app.aldebex.engine.blueprint.ConfigApplier
import app.aldebex.engine.blueprint.ViolationCode
import app.aldebex.family.R
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.ConfigChange
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The emergency-contact list. Removing a contact or re-ordering the list goes through the
 * proposal step; the list can be re-ordered in place.
 */
class ContactsViewModel(
    seniorId: String,
    seniors: SeniorsRepository,
    care: CareRepository,
) : CareViewModel(seniorId, seniors, care) {

    /** The shuffled order of contact ids, or null while not re-ordering. */
    val order = MutableStateFlow<List<String>?>(null)

    /** True while the shuffled order differs from the one in the config. */
    val orderChanged = combine(order, base) { ids, b ->
        val live = b.config?.contacts.orEmpty()
        // A null order means no re-ordering is in progress; reorderChange gives null when the ids
        // match the config, so an unmoved list does not count as changed.
        ids != null && reorderChange(live, ids) != null
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Begin shuffling: offer the senior's current order for them to change. */
    fun startReorder() {
        val live = base.value.config?.contacts.orEmpty()
        // Sorting by each contact's order field starts the shuffle from the config's order, not
        // from the order the list happens to be stored in.
        order.value = live.sortedBy { it.order }.map { it.id }
    }

    fun cancelReorder() { order.value = null }

    /** Move [id] up ([delta] -1) or down ([delta] +1), within the caller's own shuffled order. */
    fun move(id: String, delta: Int) = order.update { list ->
        list?.let {
            val from = it.indexOf(id)
            // Clamped at both ends, so moving the first contact up or the last down leaves the
            // list as it is. For [a, b, c], moving c by -1 gives from 2, to 1, and the result [a,
            // c, b].
            val to = (from + delta).coerceIn(0, it.lastIndex)
            if (from >= 0 && from != to) it.toMutableList().apply { add(to, removeAt(from)) } else it
        }
    }

    /** Propose the shuffled order; re-ordering ends once the proposal goes through. */
    fun saveOrder() {
        val ids = order.value ?: return
        val live = base.value.config?.contacts.orEmpty()
        // With nothing to propose, re-ordering just ends.
        val change = reorderChange(live, ids) ?: run { order.value = null; return }
        // The shuffled order is kept when the proposal fails, so it can be saved again.
        viewModelScope.launch { if (propose(listOf(change), leave = false)) order.value = null }
    }

    /** The last-emergency-contact guard up front: the screen warns; [propose] is the authority. */
    fun delete(contactId: String) {
        val cfg = base.value.config ?: return
        val change = ConfigChange.ContactRemove(contactId)
        val violations = ConfigApplier.validate(cfg.asConfig(), listOf(change))
        viewModelScope.launch {
            // Only this violation is stopped here; any other goes on to propose, which decides.
            if (violations.any { it.code == ViolationCode.LAST_EMERGENCY_CONTACT }) {
                _events.send(CareEvent.Message(UiText.res(R.string.contacts_last_emergency)))
                return@launch
            }
            propose(listOf(change), leave = false)
        }
    }
}
