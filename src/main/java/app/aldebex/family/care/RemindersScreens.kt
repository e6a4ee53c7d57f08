/*
 * Shows a senior's reminders and a form to add or edit one. The list screen takes its state from a
 * RemindersViewModel kept per senior. While the reminders scope mode is OFF, it drops the add
 * action, card taps and delete icons, and it asks for confirmation before deleting. The edit
 * screen keeps its draft and its dirty, saving and changed flags in a ReminderEditViewModel kept
 * per senior and reminder, and every field change goes through vm.edit as a copy of the draft.
 * Jalali date and time pickers apply their results against the current zone and instant, and
 * CareEvents gets onBack as onSent so a sent edit closes the screen.
 */
package app.aldebex.family.care

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.ConfirmDialog
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.FamilyTextField
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.SecondaryButton
import app.aldebex.family.ui.TonePill
import app.aldebex.family.ui.discardGuard
import app.aldebex.model.EditMode
import app.aldebex.model.ReminderKind
import app.aldebex.model.Scope
import app.aldebex.model.TimeOfDay
import java.time.LocalDate

/** The senior's reminders: open one to edit or delete one. */
@Composable
fun RemindersScreen(
    seniorId: String,
    onBack: () -> Unit,
    onOpenReminder: (String?) -> Unit,
    onOpenProposals: () -> Unit,
) {
    val c = LocalAppContainer.current
    // The key holds seniorId, so each senior gets its own model from the shared store. The factory
    // runs only when no model exists yet under that key.
    val vm: RemindersViewModel = viewModel(
        key = "reminders-$seniorId",
        factory = viewModelFactory { initializer { RemindersViewModel(seniorId, c.seniors, c.care) } },
    )
    val base by vm.base.collectAsStateWithLifecycle()
    // Holds the id of the reminder waiting for delete confirmation, and null while no dialog is
    // open. Because it is saveable, an open dialog survives recreation.
    var deleting by rememberSaveable { mutableStateOf<String?>(null) }
    CareEvents(vm)
    // The mode is read once per composition and decides three things below: whether there is an
    // add action, whether a card opens for editing, and whether the delete icon appears.
    val mode = base.mode(Scope.REMINDERS_EDIT)
    // With no config loaded yet the list is empty, so the body gets isEmpty() true.
    val reminders = base.config?.reminders.orEmpty()
    val every = stringResource(R.string.editor_every_day)
    val zoneLabel = stringResource(R.string.reminders_zone_yours)
    // Taken once per composition, so every card's schedule line is formatted against the same
    // instant.
    val now = System.currentTimeMillis()
    // takeIf turns the add action into null when the mode is OFF, and the scaffold then receives
    // no add callback.
    val add = { onOpenReminder(null) }.takeIf { mode != EditMode.OFF }
    CareListScaffold(R.string.care_reminders, base, onBack, onOpenProposals, R.string.reminders_add, add) { pad ->
        CareListBody(base, pad, reminders.isEmpty(), R.string.reminders_empty_title, R.string.reminders_empty_body, vm::refresh) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = CareListPadding,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item { ScopeModeBanner(mode, base.name, Scope.REMINDERS_EDIT) }
                // Items are keyed by reminder id, so rows keep their identity when the list
                // changes.
                items(reminders, key = { it.id }) { r ->
                    FamilyCard(
                        Modifier.fillMaxWidth(),
                        action = if (mode != EditMode.OFF) ({ onOpenReminder(r.id) }) else null,
                        actionLabel = stringResource(R.string.reminders_edit),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(r.title, style = MaterialTheme.typography.titleSmall)
                                Text(scheduleText(r.schedule, every, now, Formats.zone, zoneLabel), style = MaterialTheme.typography.bodySmall)
                                // A reminder whose id is in base.pendingIds gets a pending pill
                                // under its schedule.
                                if (r.id in base.pendingIds) TonePill(stringResource(R.string.proposal_pending), Tone.WAIT)
                            }
                            // Tapping only records the id and opens the dialog below. Nothing is
                            // removed until the user confirms.
                            if (mode != EditMode.OFF) IconButton(onClick = { deleting = r.id }) {
                                Icon(AldebexIcons.delete, stringResource(R.string.reminders_delete))
                            }
                        }
                    }
                }
            }
        }
    }
    // The message looks the title up in the current list. If that reminder is gone, the message is
    // empty, but confirm still deletes by the stored id. onConfirm clears deleting before calling
    // vm.delete.
    deleting?.let { id ->
        ConfirmDialog(
            title = stringResource(R.string.reminders_delete),
            message = reminders.firstOrNull { it.id == id }?.title.orEmpty(),
            confirmLabel = stringResource(R.string.reminders_delete),
            onConfirm = { deleting = null; vm.delete(id) },
            onDismiss = { deleting = null },
            destructive = true,
        )
    }
}

/**
 * An exhaustive when, so a new ReminderKind will not compile until it has a label here.
 */
private fun kindLabel(kind: ReminderKind) = when (kind) {
    ReminderKind.GENERAL -> R.string.reminders_kind_general
    ReminderKind.APPOINTMENT -> R.string.reminders_kind_appointment
    // Medicine reminders come from the medicines' own schedules.
    ReminderKind.MEDICATION -> R.string.care_meds
}

/** Adds a reminder ([reminderId] null) or edits one: once on a Jalali date and time, or repeating. */
@Composable
fun ReminderEditScreen(seniorId: String, reminderId: String?, onBack: () -> Unit) {
    val c = LocalAppContainer.current
    // A null reminderId interpolates as "null", so for senior "s1" every new-reminder screen
    // shares the key "reminder-s1-null" and therefore one model.
    val vm: ReminderEditViewModel = viewModel(
        key = "reminder-$seniorId-$reminderId",
        factory = viewModelFactory {
            initializer { ReminderEditViewModel(seniorId, reminderId, c.seniors, c.care, createSavedStateHandle()) }
        },
    )
    val base by vm.base.collectAsStateWithLifecycle()
    val draft by vm.draft.collectAsStateWithLifecycle()
    val note by vm.note.collectAsStateWithLifecycle()
    val dirty by vm.dirty.collectAsStateWithLifecycle()
    val saving by vm.saving.collectAsStateWithLifecycle()
    val changed by vm.changed.collectAsStateWithLifecycle()
    var pickingDate by rememberSaveable { mutableStateOf(false) }
    var pickingTime by rememberSaveable { mutableStateOf(false) }
    CareEvents(vm, onSent = onBack)
    // The guard's condition is true only when there are unsaved edits and no save is running.
    val leave = discardGuard(dirty && !saving, onBack)
    val zone = Formats.zone
    val now = System.currentTimeMillis()
    val title = if (vm.isNew) R.string.reminders_add else R.string.reminders_edit
    // Save is enabled only when draft.valid and changed are both true.
    CareEditScaffold(title, base.name, leave, draft.valid && changed, saving, { vm.save() }) {
        FamilyTextField(draft.title, { v -> vm.edit { it.copy(title = v) } }, Modifier.fillMaxWidth(), label = stringResource(R.string.reminders_title_label))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only GENERAL and APPOINTMENT can be chosen here. MEDICATION has a label but no chip.
            listOf(ReminderKind.GENERAL, ReminderKind.APPOINTMENT).forEach { k ->
                FilterChip(draft.kind == k, { vm.edit { it.copy(kind = k) } }, { Text(stringResource(kindLabel(k))) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both chips show the single boolean oneOff, so exactly one of them is selected.
            FilterChip(draft.oneOff, { vm.edit { it.copy(oneOff = true) } }, { Text(stringResource(R.string.reminders_once)) })
            FilterChip(!draft.oneOff, { vm.edit { it.copy(oneOff = false) } }, { Text(stringResource(R.string.reminders_repeat)) })
        }
        if (draft.oneOff) {
            // The chosen moment is shown only once draft.at is set. Until then only the pick
            // buttons appear.
            draft.at?.let { Text(Formats.dayAndClock(it, now, zone), style = MaterialTheme.typography.titleMedium) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton(stringResource(R.string.reminders_pick_date), { pickingDate = true })
                SecondaryButton(stringResource(R.string.reminders_pick_time), { pickingTime = true })
            }
        } else {
            // In repeating mode, times and days are each replaced as a whole value through
            // vm.edit.
            TimesAndDays(draft.times, draft.days, { t -> vm.edit { it.copy(times = t) } }, { d -> vm.edit { it.copy(days = d) } })
        }
        FamilyTextField(draft.note, { v -> vm.edit { it.copy(note = v) } }, Modifier.fillMaxWidth(), label = stringResource(R.string.reminders_note))
        // This note is separate from draft.note: it comes from vm.note and is written through
        // vm::setNote.
        NoteField(note, vm::setNote, base.name)
    }
    // Today in the display zone is the picker's minDate, so earlier days cannot be picked.
    val today = LocalDate.now(zone)
    // The dialog opens on the date of the draft's wall clock in zone. A picked date first closes
    // the dialog, then is applied by onDate with the same zone and now.
    if (pickingDate) JalaliDatePickerDialog(
        initial = draft.wallClock(zone, now).toLocalDate(),
        onDismiss = { pickingDate = false },
        minDate = today,
    ) { date -> pickingDate = false; vm.edit { it.onDate(date, zone, now) } }
    if (pickingTime) {
        // The time picker starts from the hour and minute of that same wall clock, and atTime gets
        // zone and now too.
        val clock = draft.wallClock(zone, now)
        TimePickerDialog(
            initial = TimeOfDay(clock.hour, clock.minute),
            onDismiss = { pickingTime = false },
        ) { t -> pickingTime = false; vm.edit { it.atTime(t, zone, now) } }
    }
}
