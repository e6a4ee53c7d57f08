/*
 * Defines configuration edits as a sealed, serializable hierarchy; each variant carries its
 * payload and reports the permission scope it falls under. kotlinx.serialization encodes each
 * variant under its SerialName, so renaming one of those strings changes the wire format.
 */
package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being sealed, the interface lets the serializer cover exactly these subclasses, and a `when`
 * over ConfigChange can be exhaustive.
 */
@Serializable
sealed interface ConfigChange {
    /** The scope this change falls under. */
    val scope: Scope

    @Serializable @SerialName("module.set")
    data class ModuleSet(val module: ModuleId, val enabled: Boolean) : ConfigChange {
        /**
         * Scope is a getter without a backing field, so it is not serialized and incoming data
         * cannot set it.
         */
        override val scope: Scope get() = Scope.MODULES_TOGGLE
    }

    @Serializable @SerialName("med.upsert")
    data class MedicationUpsert(val plan: MedicationPlan) : ConfigChange {
        override val scope: Scope get() = Scope.MEDS_EDIT
    }

    @Serializable @SerialName("med.remove")
    data class MedicationRemove(val planId: String) : ConfigChange {
        override val scope: Scope get() = Scope.MEDS_EDIT
    }

    @Serializable @SerialName("reminder.upsert")
    data class ReminderUpsert(val reminder: Reminder) : ConfigChange {
        override val scope: Scope get() = Scope.REMINDERS_EDIT
    }

    @Serializable @SerialName("reminder.remove")
    data class ReminderRemove(val reminderId: String) : ConfigChange {
        override val scope: Scope get() = Scope.REMINDERS_EDIT
    }

    @Serializable @SerialName("contact.upsert")
    data class ContactUpsert(val contact: Contact) : ConfigChange {
        override val scope: Scope get() = Scope.CONTACTS_EDIT
    }

    @Serializable @SerialName("contact.remove")
    data class ContactRemove(val contactId: String) : ConfigChange {
        override val scope: Scope get() = Scope.CONTACTS_EDIT
    }

    @Serializable @SerialName("contact.reorder")
    data class ContactReorder(val order: List<String>) : ConfigChange {
        override val scope: Scope get() = Scope.CONTACTS_EDIT
    }

    @Serializable @SerialName("blueprint.patch")
    data class BlueprintPatchChange(val ops: List<BlueprintOp>) : ConfigChange {
        override val scope: Scope get() = Scope.BLUEPRINT_PROPOSE
    }

    /**
     * As a data object, Unknown has a single instance, so every decoded Unknown compares equal.
     */
    @Serializable @SerialName("unknown")
    data object Unknown : ConfigChange {
        override val scope: Scope get() = Scope.BLUEPRINT_PROPOSE
    }
}
