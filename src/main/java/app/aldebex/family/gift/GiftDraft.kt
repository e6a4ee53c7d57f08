package app.aldebex.family.gift

import app.aldebex.family.core.Phones
import app.aldebex.model.AddressForm
import app.aldebex.model.Contact
import app.aldebex.model.MedicationPlan
import app.aldebex.model.Schedule
import app.aldebex.model.SetupPackRequest
import app.aldebex.model.SetupTemplate
import kotlinx.serialization.Serializable

/**
 * The gift in the making: everything the family has entered, gathered over the
 * steps, until it becomes a [SetupPackRequest].
 *
 * [problems] is pure and per-step, so each step can report only what is still
 * missing on that step.
 */
@Serializable
data class GiftDraft(
    val addressAs: String = "",
    val form: AddressForm = AddressForm.SHOMA,
    val relation: String = "",
    val contacts: List<GiftContact> = emptyList(),
    /** The id (within [contacts]) of the one who is actually called in an emergency. */
    val emergencyId: String? = null,
    val template: SetupTemplate? = null,
    val meds: List<GiftMed> = emptyList(),
) {
    fun problems(step: GiftStep): List<GiftProblem> = when (step) {
        GiftStep.ADDRESS -> buildList {
            if (addressAs.isBlank()) add(GiftProblem.ADDRESS_MISSING)
            // Length is measured after trimming, so surrounding spaces never count toward
            // MAX_ADDRESS.
            if (addressAs.trim().length > MAX_ADDRESS) add(GiftProblem.ADDRESS_TOO_LONG)
            if (relation.isBlank()) add(GiftProblem.RELATION_MISSING)
        }
        GiftStep.CONTACTS -> buildList {
            // Between 2 and 5 contacts inclusive are accepted.
            if (contacts.size < 2) add(GiftProblem.TOO_FEW_CONTACTS)
            if (contacts.size > 5) add(GiftProblem.TOO_MANY_CONTACTS)
            // A phone that Phones.cleanAny rejects counts as missing, the same as a blank name.
            if (contacts.any { it.name.isBlank() || Phones.cleanAny(it.phone) == null }) add(GiftProblem.CONTACT_INCOMPLETE)
        }
        // An id that matches no listed contact is reported as missing, just like null.
        GiftStep.EMERGENCY -> if (emergencyId != null && contacts.any { it.id == emergencyId }) {
            emptyList()
        } else {
            listOf(GiftProblem.EMERGENCY_MISSING)
        }
        GiftStep.EXTRAS -> emptyList() // nothing on this step is required
        // Every other step's problems are concatenated in step order; REVIEW is filtered out so
        // this call cannot recurse into itself.
        GiftStep.REVIEW -> GiftStep.entries.filter { it != GiftStep.REVIEW }.flatMap(::problems)
    }

    val isComplete: Boolean get() = problems(GiftStep.REVIEW).isEmpty()

    /** Add a contact, or replace the one with the same id; if no emergency contact
     *  is set yet, the first contact in the list becomes it. */
    fun withContact(contact: GiftContact): GiftDraft {
        val replacing = contacts.any { it.id == contact.id }
        // A replaced contact keeps its place in the list, and position is derived from that order.
        val updated = if (replacing) contacts.map { if (it.id == contact.id) contact else it } else contacts + contact
        // An existing emergency choice is kept, even when that contact is replaced.
        val emergency = emergencyId ?: updated.firstOrNull()?.id
        return copy(contacts = updated, emergencyId = emergency)
    }

    /** Remove a contact; if it was the emergency contact, fall back to the first remaining one. */
    fun withoutContact(id: String): GiftDraft {
        val updated = contacts.filterNot { it.id == id }
        // Removing the last contact leaves emergencyId null.
        val emergency = if (emergencyId == id) updated.firstOrNull()?.id else emergencyId
        return copy(contacts = updated, emergencyId = emergency)
    }

    /** Builds the request from what the family typed; fails if the draft is incomplete. */
    fun toRequest(): SetupPackRequest {
        // Passing this check means every phone cleans to non-null and emergencyId names a listed
        // contact, so the `!!` below cannot throw.
        check(isComplete) { "incomplete gift draft: ${problems(GiftStep.REVIEW)}" }
        return SetupPackRequest(
            addressAs = addressAs.trim(),
            addressForm = form,
            contacts = contacts.mapIndexed { i, c ->
                Contact(
                    id = c.id,
                    name = c.name.trim(),
                    relation = c.relation.trim().ifEmpty { null },
                    phones = listOf(Phones.cleanAny(c.phone)!!),
                    order = i,
                    isEmergency = c.id == emergencyId,
                )
            },
            emergencyContactId = emergencyId!!,
            relationLabel = relation.trim(),
            template = template,
            medications = meds.map {
                MedicationPlan(
                    id = it.id,
                    name = it.name.trim(),
                    schedule = Schedule(times = listOf(it.time)),
                )
            },
        )
    }

    companion object {
        /** Longest allowed (trimmed) form of address. */
        const val MAX_ADDRESS = 24
    }
}
