package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Input for creating a setup pack.
 *
 * [MIN_CONTACTS] and [MAX_CONTACTS] give the allowed number of contacts.
 */
@Serializable
data class SetupPackRequest(
    /** What the elder calls the operator. */
    val addressAs: String,
    /** Omit → shoma. */
    val addressForm: AddressForm = AddressForm.SHOMA,
    val contacts: List<Contact>,
    val emergencyContactId: String,
    /** Free text in which the operator describes their relation, e.g. "daughter". */
    val relationLabel: String,
    /** Optional setup template. */
    val template: SetupTemplate? = null,
    /** Initial meds to pre-register. */
    val medications: List<MedicationPlan> = emptyList(),
    /** Initial reminders to pre-register. */
    val reminders: List<Reminder> = emptyList(),
    /** Which modules to pre-enable; null when none were chosen. */
    val modules: Set<ModuleId>? = null,
    /** Grants the operator asked the elder for. Omit → [Grants.suggestedForNewMember]. */
    val requestedGrants: List<Grant> = Grants.suggestedForNewMember(),
) {
    /**
     * All checks run, so one response lists every problem, and "contacts" can appear twice. An
     * empty contact list fails both the count and the emergency-contact check.
     */
    fun fieldErrors(): List<FieldError> = buildList {
        if (addressAs.isBlank()) add(FieldError("addressAs", "required"))
        if (contacts.size !in 2..5) add(FieldError("contacts", "2-5"))
        if (contacts.none { it.id == emergencyContactId })
            add(FieldError("emergencyContactId", "not in contacts"))
        if (contacts.any { it.phones.isEmpty() }) add(FieldError("contacts", "phone required"))
        if (relationLabel.isBlank()) add(FieldError("relationLabel", "required"))
    }

    companion object {
        /**
         * No init block checks contacts.size against these bounds, so constructing or
         * deserializing a request with too few or too many contacts succeeds.
         */
        const val MIN_CONTACTS = 2
        /**
         * Const vals are inlined where used, so changing this needs callers recompiled.
         */
        const val MAX_CONTACTS = 5
    }
}
