/*
 * Checks an ordered list of config changes against working copies of a senior's contacts,
 * reminders, medications and blueprint, then yields either a new config or the violations found.
 * Both validate and apply go through the private run pass. That pass visits every change and
 * collects violations instead of stopping at the first, and it builds a result only when none were
 * found. Module toggles and blueprint patches edit the blueprint without touching its version. The
 * single version bump, author stamp and safety floor come after the loop, and only when an author
 * is given.
 */
package app.aldebex.engine.blueprint

import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.BlueprintReason
import app.aldebex.model.ConfigChange
import app.aldebex.model.OrgPolicy
import app.aldebex.model.SeniorConfig

/**
 * Validates and commits a change-set all-or-nothing over contacts, reminders,
 * medications, modules and blueprint patches. Blueprint patches go through
 * [BlueprintPatch]; a changed blueprint gets a version bump and the safety floor.
 */
object ConfigApplier {
    /**
     * These caps are checked only when an upsert adds a new id, so replacing an existing id still
     * succeeds at the cap, and removals are never limited.
     */
    const val MAX_CONTACTS = 20
    const val MAX_MEDICATIONS = 50
    const val MAX_REMINDERS = 100

    /** Validation harness: violations, no commit (every input change is visited,
     * so a non-empty list implies a successful [apply] would reject). */
    fun validate(
        config: SeniorConfig, changes: List<ConfigChange>, policy: OrgPolicy? = null,
    ): List<ChangeViolation> = run(config, changes, author = null, now = 0, policy).second

    /**
     * Runs the same pass as validate but with a real author and timestamp. The null check mirrors
     * run, which returns a null result exactly when it has violations.
     */
    fun apply(
        config: SeniorConfig, changes: List<ConfigChange>, author: BlueprintAuthor, now: Long,
        policy: OrgPolicy? = null,
    ): ConfigApplyResult {
        val (applied, violations) = run(config, changes, author, now, policy)
        return if (violations.isEmpty() && applied != null) applied
        else ConfigApplyResult.Rejected(violations)
    }

    /** Domain-level phone plausibility: at least three digits, no number parsing. */
    private fun validPhone(phone: String): Boolean = phone.count(Char::isDigit) >= 3

    /**
     * Each change is checked against the state left by the earlier changes, not against base. An
     * upsert followed by a remove of the same id therefore succeeds. A rejected change leaves the
     * working state as it was, and later changes are still checked.
     */
    private fun run(
        base: SeniorConfig, changes: List<ConfigChange>,
        author: BlueprintAuthor?, now: Long, policy: OrgPolicy?,
    ): Pair<ConfigApplyResult.Applied?, List<ChangeViolation>> {
        val v = mutableListOf<ChangeViolation>()
        var contacts = base.contacts
        var reminders = base.reminders
        var meds = base.medications
        var blueprint = base.blueprint
        var blueprintChanged = false
        // Taken from base before any change, so the guard compares start with end: a set that
        // removes one emergency contact and adds another passes.
        val hadEmergency = base.contacts.any { it.isEmergency }

        // op carries the index of a failing blueprint-patch operation and stays null for every
        // other kind of change.
        fun violation(idx: Int, code: ViolationCode, message: String, op: Int? = null) =
            v.add(ChangeViolation(idx, code, message, op))

        changes.forEachIndexed { i, change ->
            when (change) {
                is ConfigChange.ContactUpsert -> {
                    val contact = change.contact
                    val exists = contacts.any { it.id == contact.id }
                    when {
                        // The when reports only the first failing check, so a change yields at
                        // most one violation here.
                        contact.name.isBlank() ->
                            violation(i, ViolationCode.INVALID_VALUE, "contact name is empty")
                        contact.phones.isEmpty() || !contact.phones.all(::validPhone) ->
                            violation(i, ViolationCode.INVALID_VALUE, "contact needs a valid phone")
                        // Example: with 20 contacts, upserting a new id is rejected, while
                        // upserting an id already present replaces that contact.
                        !exists && contacts.size >= MAX_CONTACTS ->
                            violation(i, ViolationCode.OUT_OF_RANGE, "too many contacts")
                        else -> contacts = if (exists) {
                            // Replacement keeps the contact at its existing position in the list.
                            contacts.map { if (it.id == contact.id) contact else it }
                        } else contacts + contact
                    }
                }
                is ConfigChange.ContactRemove -> {
                    if (contacts.none { it.id == change.contactId }) {
                        violation(i, ViolationCode.NOT_FOUND, "contact not found")
                    } else contacts = contacts.filterNot { it.id == change.contactId }
                }
                is ConfigChange.ContactReorder -> {
                    val ids = contacts.map { it.id }.toSet()
                    // Set equality alone would accept [a, a, b] for contacts {a, b}. The size
                    // check rejects it because 3 != 2.
                    if (change.order.toSet() != ids || change.order.size != ids.size) {
                        violation(i, ViolationCode.INVALID_VALUE, "order must list every contact exactly once")
                    } else {
                        // Example: order [c, a, b] gives c order 0, a order 1 and b order 2, and
                        // the list is sorted into that sequence. getValue cannot miss, because the
                        // sets were just shown equal.
                        val positions = change.order.withIndex().associate { (idx, id) -> id to idx }
                        contacts = contacts.map { it.copy(order = positions.getValue(it.id)) }
                            .sortedBy { it.order }
                    }
                }
                is ConfigChange.ReminderUpsert -> {
                    val reminder = change.reminder
                    val exists = reminders.any { it.id == reminder.id }
                    val schedule = reminder.schedule
                    when {
                        reminder.title.isBlank() ->
                            violation(i, ViolationCode.INVALID_VALUE, "reminder title is empty")
                        // Whether a schedule counts as valid is decided by the schedule's own
                        // isValid.
                        !schedule.isValid ->
                            violation(i, ViolationCode.INVALID_VALUE, "reminder schedule is empty")
                        !exists && reminders.size >= MAX_REMINDERS ->
                            violation(i, ViolationCode.OUT_OF_RANGE, "too many reminders")
                        else -> reminders = if (exists) {
                            reminders.map { if (it.id == reminder.id) reminder else it }
                        } else reminders + reminder
                    }
                }
                is ConfigChange.ReminderRemove -> {
                    if (reminders.none { it.id == change.reminderId }) {
                        violation(i, ViolationCode.NOT_FOUND, "reminder not found")
                    } else reminders = reminders.filterNot { it.id == change.reminderId }
                }
                is ConfigChange.MedicationUpsert -> {
                    val plan = change.plan
                    val exists = meds.any { it.id == plan.id }
                    when {
                        plan.name.isBlank() ->
                            violation(i, ViolationCode.INVALID_VALUE, "medication name is empty")
                        !plan.schedule.isValid ->
                            violation(i, ViolationCode.INVALID_VALUE, "medication schedule is empty")
                        // Color is optional, and only a present value has to pass
                        // ColorMath.isValidHex.
                        plan.color != null && !ColorMath.isValidHex(plan.color!!) ->
                            violation(i, ViolationCode.INVALID_VALUE, "medication color must be #RRGGBB")
                        !exists && meds.size >= MAX_MEDICATIONS ->
                            violation(i, ViolationCode.OUT_OF_RANGE, "too many medications")
                        else -> meds = if (exists) {
                            meds.map { if (it.id == plan.id) plan else it }
                        } else meds + plan
                    }
                }
                is ConfigChange.MedicationRemove -> {
                    if (meds.none { it.id == change.planId }) {
                        violation(i, ViolationCode.NOT_FOUND, "medication not found")
                    } else meds = meds.filterNot { it.id == change.planId }
                }
                is ConfigChange.ModuleSet -> {
                    // A null policy or a null allowed list means no restriction. Disabling a
                    // module is never blocked by policy.
                    val allowed = policy?.allowedModules
                    when {
                        change.enabled && allowed != null && change.module !in allowed ->
                            violation(i, ViolationCode.POLICY_FORBIDS, "module not allowed by policy")
                        else -> {
                            val modules = if (change.enabled) blueprint.modules + change.module
                            else blueprint.modules - change.module
                            // Setting a module to its current state is a no-op: tiles are not
                            // refitted, no reason is added and blueprintChanged is left as it was.
                            if (modules != blueprint.modules) {
                                blueprint = blueprint.copy(
                                    modules = modules,
                                    tiles = BlueprintEngine.fitTiles(blueprint.layout, blueprint.tiles, modules),
                                )
                                // The reason title is the first line ChangeDescriber gives.
                                // Without one, no reason is recorded but the blueprint still
                                // counts as changed. When there is no author, as in validate, the
                                // reason is attributed to a FAMILY author.
                                ChangeDescriber.describe(change).firstOrNull()?.let { line ->
                                    blueprint = blueprint.withReason(
                                        BlueprintReason(
                                            key = "modules",
                                            title = line,
                                            because = BlueprintPatch.becauseFor(
                                                author ?: BlueprintAuthor(BlueprintAuthorKind.FAMILY),
                                                blueprint.addressForm,
                                            ),
                                        ),
                                    )
                                }
                                blueprintChanged = true
                            }
                        }
                    }
                }
                is ConfigChange.BlueprintPatchChange -> {
                    val patch = BlueprintPatch(change.ops)
                    // The patch is checked against the blueprint as already modified by earlier
                    // changes. Each failing op becomes a violation at this change index, carrying
                    // the op's index.
                    val validation = patch.validate(blueprint, policy)
                    if (validation.isNotEmpty()) {
                        validation.forEach { viol ->
                            violation(i, viol.code, viol.message, viol.opIndex)
                        }
                    } else when (val result = patch.apply(
                        base = blueprint,
                        author = author ?: BlueprintAuthor(BlueprintAuthorKind.FAMILY),
                        now = now, policy = policy,
                    )) {
                        is PatchResult.Applied -> {
                            // Keeps the version the blueprint had before this patch, so several
                            // patches in one set do not pile up bumps. The one bump after the loop
                            // is based on base.blueprint.version.
                            blueprint = result.blueprint.copy(version = blueprint.version)
                            blueprintChanged = true
                        }
                        else -> {}
                    }
                }
                // Unknown changes are always rejected, so a set containing one can never be
                // applied.
                ConfigChange.Unknown -> violation(i, ViolationCode.UNSUPPORTED, "unknown change type")
            }
        }

        // last-emergency guard: a change-set must not strip the last emergency
        // contact — attributed to the last change touching contacts, or 0
        if (hadEmergency && contacts.none { it.isEmergency }) {
            // Example: for [ContactUpsert, ReminderRemove, ContactRemove] the blame goes to index
            // 2. coerceAtLeast turns a -1 from a set with no contact change into 0.
            val offender = changes.indexOfLast {
                it is ConfigChange.ContactRemove || it is ConfigChange.ContactUpsert
            }.coerceAtLeast(0)
            violation(offender, ViolationCode.LAST_EMERGENCY_CONTACT,
                "at least one emergency contact must remain")
        }

        // A single violation anywhere rejects the whole set, and no partial config is built.
        if (v.isNotEmpty()) return null to v

        // validate passes a null author, so its pass skips this. The version becomes
        // base.blueprint.version + 1 no matter how many blueprint changes the set held.
        if (blueprintChanged && author != null) {
            // bump the version, record the author, then enforce the safety floor
            blueprint = BlueprintEngine.enforceSafetyFloor(
                blueprint.copy(
                    version = base.blueprint.version + 1,
                    author = author,
                    createdAt = now,
                ),
            )
        }
        // The config version also rises by exactly one per successful set, and updatedAt takes the
        // caller's now.
        val config = base.copy(
            version = base.version + 1,
            contacts = contacts, reminders = reminders, medications = meds,
            blueprint = blueprint, updatedAt = now,
        )
        // blueprintChanged tells the caller whether any module toggle or patch actually altered
        // the blueprint.
        return ConfigApplyResult.Applied(config, blueprintChanged) to emptyList()
    }
}
