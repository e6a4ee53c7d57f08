package app.aldebex.family.care

import app.aldebex.model.Blueprint
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.model.SeniorConfig
import app.aldebex.model.SeniorConfigView

/** The preset medication-instruction chips. */
val MED_INSTRUCTION_PRESETS = listOf(
    "بعد از غذا",
    "قبل از غذا",
    "ناشتا",
    "قبل از خواب",
    "با آب زیاد",
)

/**
 * The read view as a [SeniorConfig]: missing contacts, reminders and medications become empty
 * lists, and a missing blueprint becomes a default [Blueprint].
 */
fun SeniorConfigView.asConfig(): SeniorConfig = SeniorConfig(
    version = version,
    contacts = contacts.orEmpty(),
    reminders = reminders.orEmpty(),
    medications = medications.orEmpty(),
    blueprint = blueprint ?: Blueprint(),
    updatedAt = updatedAt,
)

/**
 * Ids of the contacts, medications and reminders that a still-[ProposalStatus.PENDING] proposal
 * adds, edits or removes. Other change kinds are ignored.
 */
fun pendingTargets(proposals: List<Proposal>): Set<String> = buildSet {
    for (proposal in proposals) {
        // Only pending proposals count; any other status is skipped.
        if (proposal.status != ProposalStatus.PENDING) continue
        for (change in proposal.changes) {
            // Upserts whose contact or plan has no id add nothing, since there is no existing
            // entry to mark; reminder upserts always add their id.
            when (change) {
                is ConfigChange.ContactUpsert -> change.contact.id?.let(::add)
                is ConfigChange.ContactRemove -> add(change.contactId)
                is ConfigChange.MedicationUpsert -> change.plan.id?.let(::add)
                is ConfigChange.MedicationRemove -> add(change.planId)
                is ConfigChange.ReminderUpsert -> add(change.reminder.id)
                is ConfigChange.ReminderRemove -> add(change.reminderId)
                else -> Unit
            }
        }
    }
}

/**
 * The [ConfigChange.ContactReorder] for a reordered list, or null when [reordered] matches the
 * saved order of [original].
 */
fun reorderChange(original: List<Contact>, reordered: List<String>): ConfigChange? {
    // Comparison is by the saved order field, not list position, so an unchanged order yields null
    // and no empty reorder is proposed. Example: a(order 2), b(order 1) saves as [b, a]; reordered
    // [b, a] gives null, [a, b] gives a reorder.
    val saved = original.sortedBy { it.order }.map { it.id }
    return if (saved == reordered) null else ConfigChange.ContactReorder(reordered)
}

/**
 * The instruction-chip choices in show order: [stored] and [current] when they are non-blank and
 * not already among the [presets] (duplicates dropped), followed by the [presets].
 */
fun instructionChoices(
    stored: String,
    current: String,
    presets: List<String> = MED_INSTRUCTION_PRESETS,
): List<String> =
    listOf(stored, current).filter { it.isNotBlank() && it !in presets }.distinct() + presets
