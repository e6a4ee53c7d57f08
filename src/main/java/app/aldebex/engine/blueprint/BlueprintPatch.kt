/*
 * Validates and applies an ordered list of blueprint ops to a Blueprint as one all-or-nothing
 * step. Both validate and apply go through run, which folds each op over a working copy, so later
 * ops are judged on the state earlier ones produced, and collects violations tagged with each op's
 * index. apply goes on only when run found no violation. It then adds one history reason per
 * describable op, derives the version from the base, stamps author and time, and passes the result
 * through the engine's safety floor. The companion builds patches and maps authors and ops to
 * reason wording and history keys.
 */
package app.aldebex.engine.blueprint

import app.aldebex.engine.wave.PersonaWave
import app.aldebex.model.AddressForm
import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.BlueprintOp
import app.aldebex.model.BlueprintReason
import app.aldebex.model.CaptionMode
import app.aldebex.model.OrgPolicy
import app.aldebex.model.ThemeMode
import app.aldebex.model.TouchMode
import app.aldebex.model.TypeConfig

/** Ordered ops, applied atomically (all or none). */
class BlueprintPatch(val ops: List<BlueprintOp>) {

    /**
     * Validates the whole patch against [base] without applying anything.
     * Ops see each other's effect (an `SetAccent` after `SetTheme` is judged
     * on the resulting theme). [policy], when set, adds POLICY_FORBIDS
     * violations — never a silent adjustment.
     */
    fun validate(base: Blueprint, policy: OrgPolicy? = null): List<PatchViolation> =
        run(base, policy).second

    /**
     * Applies all ops in order. If any violation exists, rejects the whole
     * patch with the complete violation list — never partial application.
     * On success: reasons per op, version+1, safety floor re-enforced.
     */
    fun apply(
        base: Blueprint,
        author: BlueprintAuthor,
        now: Long,
        policy: OrgPolicy? = null,
    ): PatchResult {
        // run is computed once; its blueprint is used only when the violation list is empty, so a
        // rejected patch returns no blueprint at all.
        val (applied, violations) = run(base, policy)
        if (violations.isNotEmpty()) return PatchResult.Rejected(violations)

        // The address form is read from base, not from applied, so a SetAddress in this same patch
        // does not change the SENIOR wording.
        val because = becauseFor(author, base.addressForm)
        var out = applied
        // Entries are added in op order; an op for which the change describer gives null adds no
        // entry.
        for (op in ops) {
            val entry = reasonFor(op, because)
            if (entry != null) out = out.withReason(entry)
        }
        // The version comes from base, so version 7 becomes 8 however many ops ran; a patch with
        // no ops still passes run and bumps the version.
        out = out.copy(version = base.version + 1, author = author, createdAt = now)
        // Defense in depth: the engine's floor is re-applied.
        return PatchResult.Applied(BlueprintEngine.enforceSafetyFloor(out))
    }

    /**
     * A rejected op leaves bp untouched, so later ops are judged on the state before it, and
     * checking goes on so every violation is collected rather than only the first.
     */
    private fun run(base: Blueprint, policy: OrgPolicy?): Pair<Blueprint, List<PatchViolation>> {
        val violations = mutableListOf<PatchViolation>()
        var bp = base
        // With no policy all limits are null and forceCaptions is false, so only the built-in
        // ranges apply.
        val minScale = policy?.minTypeScale
        val minTarget = policy?.minTargetDp
        val minConfirm = policy?.minConfirm
        val forceCaptions = policy?.forceCaptions == true

        ops.forEachIndexed { i, op ->
            fun reject(code: ViolationCode, msg: String) {
                violations.add(PatchViolation(i, code, msg))
            }
            when (op) {
                is BlueprintOp.SetLayout -> {
                    // Without explicit tiles, the layout's default tiles are fitted against the
                    // modules enabled at this point in the patch. Checks run in order (empty,
                    // capacity, duplicates) and only the first failure is reported.
                    val tiles = op.tiles ?: BlueprintEngine.fitTiles(op.layout, op.layout.defaultTiles, bp.modules)
                    if (tiles.isEmpty()) reject(ViolationCode.INVALID_VALUE, "tiles must not be empty")
                    else if (tiles.size > op.layout.capacity)
                        reject(ViolationCode.OUT_OF_RANGE, "at most ${op.layout.capacity} tiles for ${op.layout}")
                    else if (tiles.distinct().size != tiles.size) reject(ViolationCode.INVALID_VALUE, "duplicate tiles")
                    else bp = bp.copy(layout = op.layout, tiles = tiles)
                }
                is BlueprintOp.SetTiles -> {
                    // Capacity is that of the current layout, so a SetLayout earlier in the patch
                    // decides it: with capacity 6, seven tiles give OUT_OF_RANGE. A tile whose
                    // module is null passes the module check.
                    if (op.tiles.isEmpty()) reject(ViolationCode.INVALID_VALUE, "tiles must not be empty")
                    else if (op.tiles.size > bp.layout.capacity)
                        reject(ViolationCode.OUT_OF_RANGE, "at most ${bp.layout.capacity} tiles for ${bp.layout}")
                    else if (op.tiles.distinct().size != op.tiles.size) reject(ViolationCode.INVALID_VALUE, "duplicate tiles")
                    else if (op.tiles.any { it.module != null && it.module !in bp.modules })
                        reject(ViolationCode.INVALID_VALUE, "tile of a disabled module")
                    else bp = bp.copy(tiles = op.tiles)
                }
                is BlueprintOp.SetTypeScale -> {
                    // Accepted range is 1.0 to 2.0 inclusive. 0.9 reports BELOW_SAFETY_FLOOR even
                    // if policy also forbids it; with a policy minimum of 1.3, a scale of 1.2
                    // gives POLICY_FORBIDS.
                    if (op.scale < 1.0f) reject(ViolationCode.BELOW_SAFETY_FLOOR, "text scale below 1.0")
                    else if (op.scale > 2.0f) reject(ViolationCode.OUT_OF_RANGE, "text scale above 2.0")
                    else if (minScale != null && op.scale < minScale)
                        reject(ViolationCode.POLICY_FORBIDS, "below policy text scale")
                    else bp = bp.copy(type = TypeConfig(op.scale))
                }
                is BlueprintOp.SetTheme -> {
                    // Entering CONTRAST forces a fixed accent; leaving CONTRAST restores the
                    // policy accent or, without one, the accent derived from the wave seed;
                    // otherwise the current accent is kept. SetTheme never rejects, as safeAccent
                    // adjusts instead.
                    val accent = when {
                        op.theme == ThemeMode.CONTRAST -> "#FFD23F"
                        bp.theme == ThemeMode.CONTRAST -> policy?.accent ?: PersonaWave.accentFor(bp.waveSeed)
                        else -> bp.accent
                    }
                    bp = bp.copy(
                        theme = op.theme,
                        accent = BlueprintEngine.safeAccent(accent, op.theme, bp.waveSeed),
                    )
                }
                is BlueprintOp.SetAccent -> {
                    // An unparseable value gives null and is rejected. Contrast is measured
                    // against onAccent for the current theme, so an earlier SetTheme in the patch
                    // changes the outcome; the accepted colour is stored in toHex's form.
                    val rgb = ColorMath.parse(op.accent)
                    if (rgb == null) reject(ViolationCode.INVALID_VALUE, "accent must be #RRGGBB")
                    else if (ColorMath.contrast(rgb, BlueprintEngine.onAccent(bp.theme)) < 4.5)
                        reject(ViolationCode.LOW_CONTRAST, "accent contrast below 4.5:1")
                    else bp = bp.copy(accent = ColorMath.toHex(rgb))
                }
                is BlueprintOp.SetMinTarget -> {
                    // Accepted range is 56 to 120 dp inclusive; a policy minimum of 64 rejects 60
                    // with POLICY_FORBIDS.
                    if (op.dp < 56) reject(ViolationCode.BELOW_SAFETY_FLOOR, "touch target below 56dp")
                    else if (op.dp > 120) reject(ViolationCode.OUT_OF_RANGE, "touch target above 120dp")
                    else if (minTarget != null && op.dp < minTarget)
                        reject(ViolationCode.POLICY_FORBIDS, "below policy touch target")
                    else bp = bp.copy(minTargetDp = op.dp)
                }
                is BlueprintOp.SetTouch -> {
                    val t = op.touch
                    when {
                        // Debounce is checked first for every mode; the hold range 300 to 2000 ms
                        // is checked only in HOLD mode.
                        t.debounceMs !in 0..1500 -> reject(ViolationCode.OUT_OF_RANGE, "debounce out of range")
                        t.mode == TouchMode.HOLD && t.holdMs !in 300..2000 ->
                            reject(ViolationCode.OUT_OF_RANGE, "hold duration out of range")
                        else -> {
                            // A TAP touch is stored with holdMs 0, so a stale hold duration is not
                            // carried along; other touches are stored as given.
                            val normalized = if (t.mode == TouchMode.TAP) t.copy(holdMs = 0) else t
                            bp = bp.copy(touch = normalized)
                        }
                    }
                }
                is BlueprintOp.SetVoiceRate -> {
                    // Both bounds are inclusive, so 0.7 and 1.1 are accepted.
                    if (op.rate < 0.7f || op.rate > 1.1f) reject(ViolationCode.OUT_OF_RANGE, "voice rate must be 0.7–1.1")
                    else bp = bp.copy(voice = bp.voice.copy(rate = op.rate))
                }
                is BlueprintOp.SetVoiceReplies -> bp = bp.copy(voice = bp.voice.copy(replies = op.replies))
                is BlueprintOp.SetCaptions -> {
                    // When policy forces captions, any mode other than ALWAYS is rejected; without
                    // that flag every mode is accepted.
                    if (forceCaptions && op.captions != CaptionMode.ALWAYS)
                        reject(ViolationCode.POLICY_FORBIDS, "captions are required by policy")
                    else bp = bp.copy(voice = bp.voice.copy(captions = op.captions))
                }
                is BlueprintOp.SetSpokenLabels -> bp = bp.copy(voice = bp.voice.copy(spokenLabels = op.enabled))
                is BlueprintOp.SetVolumeBoost -> bp = bp.copy(voice = bp.voice.copy(volumeBoost = op.enabled))
                is BlueprintOp.SetVoiceFirst -> bp = bp.copy(voice = bp.voice.copy(voiceFirst = op.enabled))
                is BlueprintOp.SetAutoRead -> bp = bp.copy(voice = bp.voice.copy(autoRead = op.enabled))
                is BlueprintOp.SetPhotoFirst -> bp = bp.copy(photoFirst = op.enabled)
                is BlueprintOp.SetConfirm -> {
                    // Levels are compared by ordinal, so a level declared before the policy
                    // minimum in its enum is rejected; reordering that enum changes this check.
                    if (minConfirm != null && op.level.ordinal < minConfirm.ordinal)
                        reject(ViolationCode.POLICY_FORBIDS, "below policy confirmation level")
                    else bp = bp.copy(confirm = op.level)
                }
                is BlueprintOp.SetSosCountdown -> {
                    // Accepting a countdown also sets alwaysVisible to true.
                    if (op.seconds !in 3..30) reject(ViolationCode.OUT_OF_RANGE, "SOS countdown must be 3–30 s")
                    else bp = bp.copy(sos = bp.sos.copy(alwaysVisible = true, cancelCountdownS = op.seconds))
                }
                is BlueprintOp.SetReminderRepeat -> {
                    if (op.repeat !in 1..5) reject(ViolationCode.OUT_OF_RANGE, "reminder repeat must be 1–5")
                    else bp = bp.copy(reminders = bp.reminders.copy(repeat = op.repeat))
                }
                is BlueprintOp.SetFlashAlerts -> bp = bp.copy(feedback = bp.feedback.copy(flashAlerts = op.enabled))
                is BlueprintOp.SetAddress -> {
                    // The name is trimmed before checking and stored trimmed; "  Ana  " is stored
                    // as "Ana", and the 24-character limit counts the trimmed length.
                    val name = op.addressAs.trim()
                    when {
                        name.isEmpty() -> reject(ViolationCode.INVALID_VALUE, "address must not be empty")
                        name.length > 24 -> reject(ViolationCode.OUT_OF_RANGE, "address too long")
                        else -> {
                            // A null addressForm keeps the current form; the wave seed is always
                            // recomputed from the new name.
                            val form = op.addressForm ?: bp.addressForm
                            bp = bp.copy(
                                addressAs = name,
                                addressForm = form,
                                waveSeed = PersonaWave.seedFor(name),
                            )
                        }
                    }
                }
                // Unknown is always rejected, so any patch holding it can never be applied.
                BlueprintOp.Unknown -> reject(ViolationCode.UNSUPPORTED, "unknown blueprint op")
            }
        }
        // Violations come out in op order, since each op is checked in turn.
        return bp to violations
    }

    companion object {
        /**
         * Builds a patch from ops listed in call order.
         */
        fun of(vararg ops: BlueprintOp) = BlueprintPatch(ops.toList())

        /** Reason wording for who-by-kind: proposal semantics for family and setup pack. */
        fun becauseFor(author: BlueprintAuthor, form: AddressForm): String = when (author.kind) {
            // FAMILY and SETUP_PACK share the proposedBy wording with the author's name; SENIOR
            // wording depends on the address form; POLICY, ROLLBACK and ENGINE use fixed strings.
            BlueprintAuthorKind.FAMILY -> Labels.proposedBy(author.name)
            BlueprintAuthorKind.SENIOR -> Labels.ownChoice(form)
            BlueprintAuthorKind.POLICY -> "\u0633\u06cc\u0627\u0633\u062a \u0633\u0627\u0632\u0645\u0627\u0646"
            BlueprintAuthorKind.ROLLBACK -> "\u0645\u062b\u0644 \u0642\u0628\u0644"
            BlueprintAuthorKind.SETUP_PACK -> Labels.proposedBy(author.name)
            BlueprintAuthorKind.ENGINE -> "\u062a\u0646\u0638\u06cc\u0645 \u062e\u0648\u062f\u06a9\u0627\u0631"
        }

        /** Maps an op to a history entry via the change describer; null = no entry. */
        fun reasonFor(op: BlueprintOp, because: String): BlueprintReason? =
            ChangeDescriber.describe(op)?.let { BlueprintReason(keyOf(op), it, because) }

        /**
         * Keys name the blueprint field an op touches; SetVoiceReplies maps to the plain "voice"
         * key while the other voice ops use dotted subkeys.
         */
        fun keyOf(op: BlueprintOp): String = when (op) {
            is BlueprintOp.SetLayout -> "layout"
            is BlueprintOp.SetTiles -> "tiles"
            is BlueprintOp.SetTypeScale -> "type.scale"
            is BlueprintOp.SetTheme -> "theme"
            is BlueprintOp.SetAccent -> "accent"
            is BlueprintOp.SetMinTarget -> "minTarget"
            is BlueprintOp.SetTouch -> "touch"
            is BlueprintOp.SetVoiceRate -> "voice.rate"
            is BlueprintOp.SetVoiceReplies -> "voice"
            is BlueprintOp.SetCaptions -> "voice.captions"
            is BlueprintOp.SetSpokenLabels -> "voice.spokenLabels"
            is BlueprintOp.SetVolumeBoost -> "voice.volumeBoost"
            is BlueprintOp.SetVoiceFirst -> "voice.voiceFirst"
            is BlueprintOp.SetAutoRead -> "voice.autoRead"
            is BlueprintOp.SetPhotoFirst -> "photoFirst"
            is BlueprintOp.SetConfirm -> "confirm"
            is BlueprintOp.SetSosCountdown -> "sos"
            is BlueprintOp.SetReminderRepeat -> "reminders"
            is BlueprintOp.SetFlashAlerts -> "feedback"
            is BlueprintOp.SetAddress -> "addressAs"
            // Unknown never reaches reasonFor through apply, because run rejects it first.
            BlueprintOp.Unknown -> "unknown"
        }
    }
}
