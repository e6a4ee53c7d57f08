package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * The contents of a setup pack: the user-specific configuration such as
 * how to address the user, contacts, medications, reminders and modules.
 */
@Serializable
data class SetupPackContents(
    val addressAs: String,
    val addressForm: AddressForm = AddressForm.SHOMA,
    val contacts: List<Contact>,
    val emergencyContactId: String,
    val template: SetupTemplate? = null,
    val medications: List<MedicationPlan> = emptyList(),
    val reminders: List<Reminder> = emptyList(),
    /** Module subset; null when the pack does not specify one. */
    val modules: Set<ModuleId>? = null,
)
