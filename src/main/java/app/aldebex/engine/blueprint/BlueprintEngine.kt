package app.aldebex.engine.blueprint

import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.wave.PersonaWave
import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.BlueprintReason
import app.aldebex.model.CaptionMode
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.FeedbackConfig
import app.aldebex.model.HapticLevel
import app.aldebex.model.Layout
import app.aldebex.model.ModuleId
import app.aldebex.model.OrgPolicy
import app.aldebex.model.Prefs
import app.aldebex.model.ReminderConfig
import app.aldebex.model.SosConfig
import app.aldebex.model.ThemeMode
import app.aldebex.model.TileId
import app.aldebex.model.TouchConfig
import app.aldebex.model.TouchMode
import app.aldebex.model.TypeConfig
import app.aldebex.model.VoiceConfig
import app.aldebex.model.VoiceReplies

/**
 * Deterministic rules engine: every Blueprint value is a pure function of the
 * AbilityProfile, the user's Prefs and an optional OrgPolicy.
 *
 * Architecture:
 *  - per-axis PURE functions (never read `prefs`) — composeRaw uses only these;
 *  - fixed-order folds for lifestyle, speech, vision, the user's own Prefs and
 *    the org policy;
 *  - one terminal [enforceSafetyFloor] that clamps every safety value (SOS,
 *    HOLD window, target size, text size, accent contrast…) — idempotent, and
 *    applied last in [compose], therefore the LAST word.
 *  - every triggered rule logs a [BlueprintReason] entry, aggregated into the
 *    Blueprint's applied rules.
 */
object BlueprintEngine {

    /** Voice rate ceiling for severe low vision. */
    const val HIGH_LOW_VISION_RATE = 0.8f

    /** Version of this file's mapping rules, stamped on every composed Blueprint. */
    const val RULES_VERSION = 2

    /** Zero-width non-joiner. */
    private const val ZWNJ = "\u200C"

    private fun reason(key: String, title: String, because: String) =
        BlueprintReason(key, title, because)

    /** Float rendered in Persian digits, without a trailing ".0" for whole numbers. */
    private fun fs(v: Float): String {
        // Whole values lose their decimal part: 1.0 renders as "1", while 1.25 stays "1.25", both
        // in Persian digits.
        val s = if (v == v.toInt().toFloat()) v.toInt().toString() else v.toString()
        return PersianDigits.toPersian(s)
    }

    // ===== Per-axis defaults ================================================

    fun layoutFor(p: AbilityProfile): Decision<Layout> = when {
        // The branch order is the priority. Cognition HIGH yields FOCUS even when motor or vision
        // is also HIGH.
        p.cognition == Need.HIGH ->
            Decision(Layout.FOCUS, reason("layout", "دو کاشی", "سادگی کامل خواسته شده"))
        p.motor == Need.HIGH || p.vision == Need.HIGH || p.cognition == Need.SOME ||
            p.digital == DigitalExperience.NEWCOMER -> Decision(
            Layout.CLASSIC,
            reason(
                "layout", "چهار کاشی",
                when {
                    // The first matching need names the reason. Motor outranks vision, cognition
                    // and experience.
                    p.motor == Need.HIGH -> "لرزش زیاد دست"
                    p.vision == Need.HIGH -> "کم\u200cبینایی شدید"
                    p.cognition == Need.SOME -> "فراموشی گاه\u200cبه\u200cگاه"
                    else -> "تازه\u200cکار است"
                },
            ),
        )
        else -> Decision(Layout.GRID, reason("layout", "شش کاشی", "نیازی به ساده\u200cسازی بیشتر نیست"))
    }

    fun typeScaleFor(p: AbilityProfile): Decision<Float> {
        // Indexed by ordinal, so this assumes Need declares exactly NONE, SOME, HIGH in that
        // order. NONE maps to ×1, which is why no reason is logged for it.
        val s = floatArrayOf(1f, 1.25f, 1.5f)[p.vision.ordinal]
        val why = if (p.vision != Need.NONE) {
            reason(
                "type.scale", "متن ×${fs(s)}",
                if (p.vision == Need.HIGH) "کم\u200cبینایی شدید" else "کم\u200cبینایی",
            )
        } else null
        return Decision(s, why)
    }

    fun themeFor(p: AbilityProfile): Decision<ThemeMode> =
        if (p.vision == Need.HIGH) {
            Decision(
                ThemeMode.CONTRAST,
                reason("theme", "تم کنتراست بالا", "کم\u200cبینایی شدید"),
            )
        } else Decision(ThemeMode.WARM)

    fun minTargetFor(p: AbilityProfile): Decision<Int> {
        // Each axis proposes a size and the largest wins. Example: motor SOME (64) with vision
        // HIGH (72) gives 72.
        val mot = intArrayOf(56, 64, 72)[p.motor.ordinal]
        val vis = if (p.vision == Need.HIGH) 72 else 56
        val cog = if (p.cognition == Need.HIGH) 72 else 56
        return Decision(maxOf(mot, vis, cog))
    }

    fun touchFor(p: AbilityProfile): Decision<TouchConfig> = when (p.motor) {
        Need.HIGH -> Decision(
            TouchConfig(TouchMode.HOLD, holdMs = 600, debounceMs = 800),
            reason(
                "touch", "نگه\u200Cدار برای تأیید",
                "جلوگیری از لمس ناخواسته",
            ),
        )
        Need.SOME -> Decision(
            TouchConfig(TouchMode.TAP, holdMs = 0, debounceMs = 500),
            reason(
                "touch", "ضدلرزش ${PersianDigits.toPersian(500)} میلی\u200Cثانیه",
                "لرزش خفیف دست",
            ),
        )
        Need.NONE -> Decision(TouchConfig(TouchMode.TAP, holdMs = 0, debounceMs = 250))
    }

    fun voiceFor(p: AbilityProfile): Decision<VoiceConfig> {
        // Here "voiceFirst" means hearing HIGH and only selects TEXT_FIRST replies. It does not
        // set VoiceConfig.voiceFirst, which applyVision sets.
        val voiceFirst = p.hearing == Need.HIGH
        val spoken = p.literacy != Need.NONE || p.vision == Need.HIGH
        // The first match wins, so cognition outranks fluency. Example: a fluent user with hearing
        // SOME gets 0.85, not 1.0.
        val rate = when {
            p.cognition == Need.HIGH -> 0.75f
            p.hearing == Need.SOME || p.cognition == Need.SOME -> 0.85f
            p.digital == DigitalExperience.FLUENT -> 1.0f
            else -> 0.9f
        }
        val cfg = VoiceConfig(
            replies = if (voiceFirst) VoiceReplies.TEXT_FIRST else VoiceReplies.SPOKEN,
            rate = rate,
            volumeBoost = p.hearing == Need.SOME,
            captions = if (p.hearing != Need.NONE) CaptionMode.ALWAYS else CaptionMode.AUTO,
            spokenLabels = spoken,
        )
        val why = when {
            voiceFirst -> reason(
                "voice", "دیداری\u200Cمحور",
                "پاسخ اول متن؛ لرزش و فلش به\u200Cجای صدا",
            )
            p.hearing == Need.SOME -> reason(
                "voice", "صدای بلندتر و زیرنویس", "کم\u200cشنوایی",
            )
            else -> null
        }
        return Decision(cfg, why)
    }

    fun photoFirstFor(p: AbilityProfile): Decision<Boolean> {
        // Literacy SOME turns photo-first on only when cognition also needs help.
        val on = p.literacy == Need.HIGH || (p.literacy == Need.SOME && p.cognition != Need.NONE)
        val spoken = p.literacy != Need.NONE || p.vision == Need.HIGH
        // This function carries the spoken-labels reason, because voiceFor sets spokenLabels under
        // the same condition without logging it. When photo-first is on, only the photo-first
        // reason is logged.
        val why = when {
            on -> reason("photoFirst", "حالت عکس\u200Cمحور", "خواندن دشوار است")
            spoken -> reason(
                "voice.spokenLabels", "برچسب\u200Cهای گویا",
                if (p.vision == Need.HIGH) "کم\u200cبینایی شدید" else "خواندن کم",
            )
            else -> null
        }
        return Decision(on, why)
    }

    fun confirmFor(p: AbilityProfile): Decision<ConfirmLevel> = when (p.cognition) {
        Need.HIGH -> Decision(
            ConfirmLevel.DOUBLE,
            reason("confirm", "تأیید دوگانه", "پیشگیری از اقدام اشتباه"),
        )
        Need.SOME -> Decision(
            ConfirmLevel.EXPLICIT,
            reason("confirm", "تأیید صریح", "پیشگیری از اقدام اشتباه"),
        )
        Need.NONE -> Decision(ConfirmLevel.STANDARD)
    }

    fun sosFor(p: AbilityProfile) = SosConfig(
        alwaysVisible = true, // the safety floor also forces this on
        cancelCountdownS = when {
            // Either high need lengthens the window from 5 to 8 seconds.
            p.motor == Need.HIGH || p.cognition == Need.HIGH -> 8
            else -> 5
        },
    )

    /** Reminder escalation cadence. */
    fun remindersFor(p: AbilityProfile) = ReminderConfig(
        repeat = if (p.cognition != Need.NONE) 3 else 2,
        fullScreen = true,
    )

    fun feedbackFor(p: AbilityProfile): FeedbackConfig {
        val visualFlash = p.hearing == Need.HIGH
        return FeedbackConfig(
            haptic = if (visualFlash) HapticLevel.STRONG else HapticLevel.NORMAL,
            flashAlerts = visualFlash,
        )
    }

    // ===== Composition ======================================================

    /**
     * Pure Blueprint composition. `createdAt` is a parameter so callers can
     * supply their own time.
     *
     * Deterministic: the same (profile, prefs, policy) always produces the
     * same Blueprint.
     */
    fun compose(
        profile: AbilityProfile,
        prefs: Prefs = Prefs(),
        policy: OrgPolicy? = null,
        createdAt: Long = 0L,
    ): Blueprint {
        // Archetype addressForm mirrors the manual prefs —
        // afterwards the fold below consults exactly one source: prefs.
        val composed = composeRaw(
            profile.copy(speech = profile.speech.copy(addressForm = prefs.addressForm)),
            prefs.addressAs,
        )
        // createdAt is stamped before the folds and none of them change it.
        var bp = composed.blueprint.copy(createdAt = createdAt)
        bp = applyLifestyle(bp, profile)
        bp = applySpeech(bp, profile)
        bp = applyVision(bp, profile)
        // Prefs run after the profile folds, so manual dials can undo them, for example captions
        // set back from ALWAYS or voiceFirst turned off. The policy runs after prefs, so its
        // minimums and forceCaptions override the user where they apply.
        bp = applyPrefs(bp, prefs)
        bp = applyPolicy(bp, policy)
        // Terminal pass — the LAST word: safety values clamped
        // after every fold that may have written them (idempotent).
        return enforceSafetyFloor(bp)
    }

    /** The profile as pure per-axis rules; never reads prefs (the user's manual
     *  corrections are folds applied afterwards). */
    fun composeRaw(profile: AbilityProfile, addressAs: String): ComposeResult {
        val layout = layoutFor(profile)
        val scale = typeScaleFor(profile)
        val theme = themeFor(profile)
        val target = minTargetFor(profile)
        val touch = touchFor(profile)
        val voice = voiceFor(profile)
        val photoFirst = photoFirstFor(profile)
        val confirm = confirmFor(profile)

        // The seed comes from the name, so the same name always yields the same non-contrast
        // accent.
        val seed = PersonaWave.seedFor(addressAs)
        val appliedRules = listOfNotNull(
            layout.why, scale.why, theme.why, touch.why, voice.why,
            photoFirst.why, confirm.why,
        )
        // Always composed as version 1; the floor keeps version at least 1.
        val blueprint = Blueprint(
            version = 1,
            rulesVersion = RULES_VERSION,
            addressAs = addressAs,
            addressForm = profile.speech.addressForm,
            layout = layout.value,
            tiles = layout.value.defaultTiles,
            type = TypeConfig(scale.value),
            theme = theme.value,
            accent = if (theme.value == ThemeMode.CONTRAST)
                "#FFD23F"
            else PersonaWave.accentFor(seed),
            waveSeed = seed,
            minTargetDp = target.value,
            touch = touch.value,
            photoFirst = photoFirst.value,
            voice = voice.value,
            feedback = feedbackFor(profile),
            confirm = confirm.value,
            sos = sosFor(profile),
            reminders = remindersFor(profile),
            modules = ModuleId.defaults,
            why = appliedRules,
            author = BlueprintAuthor(BlueprintAuthorKind.ENGINE),
        )
        return ComposeResult(blueprint, seed)
    }

    // ===== Profile folds ====================================================

    /** Pure. Declaring no meds removes Meds from the home. */
    fun applyLifestyle(bp: Blueprint, profile: AbilityProfile): Blueprint {
        if (profile.lifestyle.takesMedication) return bp
        // Removing MEDS refits tiles, so the home's tile count stays filled where the backfill
        // allows.
        val modules = bp.modules - ModuleId.MEDS
        return bp.copy(
            tiles = fitTiles(bp.layout, bp.tiles, modules),
            modules = modules,
        ).withReason(reason("modules", "بدون بخش داروها", "دارویی ثبت نشده"))
    }

    /** Pure. Unclear speech forces captions and at least explicit confirmation;
     *  never loosens. */
    fun applySpeech(bp0: Blueprint, profile: AbilityProfile): Blueprint {
        if (profile.speech.clarity == Need.NONE) return bp0
        var bp = bp0
        // Only tightens: a reason is logged only when captions actually change.
        if (bp.voice.captions != CaptionMode.ALWAYS) {
            bp = bp.copy(voice = bp.voice.copy(captions = CaptionMode.ALWAYS))
                .withReason(
                    reason("voice.captions", Labels.captions(CaptionMode.ALWAYS), "دیدنِ آنچه شنیده شد"),
                )
        }
        // Only STANDARD is raised. A stricter level is left as it is.
        if (bp.confirm == ConfirmLevel.STANDARD) {
            bp = bp.copy(confirm = ConfirmLevel.EXPLICIT).withReason(
                reason("confirm", Labels.confirm(ConfirmLevel.EXPLICIT), "فرصت لغو، اگر اشتباه شنیده شد"),
            )
        }
        return bp
    }

    /** Pure. Vision need ⇒ navigation is voice-first; never loosens. */
    fun applyVision(bp0: Blueprint, profile: AbilityProfile): Blueprint {
        if (profile.vision == Need.NONE) return bp0
        val why = if (profile.vision == Need.HIGH) "کم\u200cبینایی شدید" else "کم\u200cبینایی"
        var bp = bp0
        if (!bp.voice.voiceFirst) {
            bp = bp.copy(voice = bp.voice.copy(voiceFirst = true))
                .withReason(
                    reason("voice.voiceFirst", Labels.voiceFirst(true), "$why: همه\u200Cچیز با گفت\u200Cوشنود"),
                )
        }
        if (!bp.voice.spokenLabels) {
            bp = bp.copy(voice = bp.voice.copy(spokenLabels = true))
                .withReason(reason("voice.spokenLabels", "برچسب\u200Cهای گویا", why))
        }
        if (!bp.voice.autoRead) {
            bp = bp.copy(voice = bp.voice.copy(autoRead = true))
                .withReason(reason("voice.autoRead", Labels.autoRead(true), why))
        }
        // Only lowers, e.g. 0.9 becomes 0.8 while 0.75 is kept.
        if (profile.vision == Need.HIGH && bp.voice.rate > 0.8f) {
            bp = bp.copy(voice = bp.voice.copy(rate = 0.8f))
                .withReason(reason("voice.rate", "سرعت صدا ×${Labels.decimal(0.8f)}", why))
        }
        return bp
    }

    /** Pure. True only for severe vision need; an absent profile keeps the
     *  normal flow. */
    fun fullVoiceGuide(profile: AbilityProfile?): Boolean = profile?.vision == Need.HIGH

    // ===== prefs fold — manual choices are authoritative ====================

    /**
     * Pure, total fold of every manual dial. A set dial replaces the engine's
     * value; modules are replaced by the user's selection and tiles refitted to
     * it. Each applied dial logs a reason attributing the change to the user's
     * own choice.
     */
    fun applyPrefs(bp0: Blueprint, prefs: Prefs): Blueprint {
        var bp = bp0
        val own = Labels.ownChoice(prefs.addressForm)
        // Logs a reason whenever the dial is set, even if it equals the engine's value. voiceFirst
        // and autoRead below log only on an actual change.
        prefs.textScale?.let { s ->
            bp = bp.copy(type = TypeConfig(s))
                .withReason(reason("type.scale", "متن ×${Labels.decimal(s)}", own))
        }
        prefs.theme?.let { t ->
            val accent = if (t == ThemeMode.CONTRAST) "#FFD23F"
            else if (bp.theme == ThemeMode.CONTRAST) PersonaWave.accentFor(bp.waveSeed)
            else bp.accent
            bp = bp.copy(theme = t, accent = accent)
                .withReason(reason("theme", Labels.theme(t), own))
        }
        prefs.layout?.let { l ->
            bp = bp.copy(layout = l, tiles = fitTiles(l, l.defaultTiles, bp.modules))
                .withReason(reason("layout", Labels.layout(l), own))
        }
        // modules before tiles — tiles fit against the folded module set
        prefs.modules?.let { m ->
            bp = bp.copy(tiles = fitTiles(bp.layout, bp.tiles, m), modules = m)
                .withReason(reason("modules", "بخش\u200Cهای دلخواه", own))
        }
        // User tiles are only deduplicated and cut to capacity here, not checked against modules.
        // The floor's refit later drops tiles of disabled modules.
        prefs.tiles?.let { t ->
            bp = bp.copy(tiles = t.distinct().take(bp.layout.capacity))
                .withReason(reason("tiles", "چیدمان دلخواه", own))
        }
        prefs.voiceRate?.let { r ->
            bp = bp.copy(voice = bp.voice.copy(rate = r))
                .withReason(reason("voice.rate", "سرعت صدا ×${Labels.decimal(r)}", own))
        }
        prefs.captions?.let { c ->
            bp = bp.copy(voice = bp.voice.copy(captions = c))
                .withReason(reason("voice.captions", Labels.captions(c), own))
        }
        prefs.voiceFirst?.let { v ->
            if (v != bp.voice.voiceFirst) bp = bp.copy(voice = bp.voice.copy(voiceFirst = v))
                .withReason(reason("voice.voiceFirst", Labels.voiceFirst(v), own))
        }
        prefs.autoRead?.let { v ->
            if (v != bp.voice.autoRead) bp = bp.copy(voice = bp.voice.copy(autoRead = v))
                .withReason(reason("voice.autoRead", Labels.autoRead(v), own))
        }
        // accent only under WARM
        prefs.accent?.let { a ->
            if (bp.theme == ThemeMode.WARM) bp = bp.copy(accent = a)
                .withReason(reason("accent", "رنگ دلخواه", own))
        }
        prefs.sosCountdownS?.let { s ->
            bp = bp.copy(sos = bp.sos.copy(cancelCountdownS = s))
                .withReason(reason("sos", "شمارش کمک فوری: ${PersianDigits.toPersian(s)} ثانیه", own))
        }
        return bp
    }

    // ===== Org policy fold ==================================================

    /**
     * After-compose fold toward the org's rules: modules narrow to the allowed
     * set, minimums only tighten, the SOS countdown is set when given. Each
     * applied rule logs a reason; the safety floor runs last.
     */
    fun applyPolicy(bp0: Blueprint, policy: OrgPolicy?): Blueprint {
        if (policy == null) return bp0
        var bp = bp0
        val origin = "سیاست ${policy.name}"
        policy.allowedModules?.let { allow ->
            val m = bp.modules.intersect(allow)
            // Intersection can only remove modules. A reason is logged only when the set actually
            // shrinks.
            if (m != bp.modules) bp = bp.copy(tiles = fitTiles(bp.layout, bp.tiles, m), modules = m)
                .withReason(reason("modules", "بخش\u200Cهای مجاز", origin))
        }
        policy.accent?.let { a ->
            if (bp.theme == ThemeMode.WARM) bp = bp.copy(accent = a)
                .withReason(reason("accent", "رنگ سازمان", origin))
        }
        // Only tightens; a policy value smaller than the current one is ignored.
        policy.minTargetDp?.let { t ->
            if (t > bp.minTargetDp) bp = bp.copy(minTargetDp = t)
                .withReason(reason("minTarget", "دکمه\u200Cهای بزرگ\u200Cتر", origin))
        }
        // Only raises the scale, like the target size above.
        policy.minTypeScale?.let { s ->
            if (s > bp.type.scale) bp = bp.copy(type = TypeConfig(s))
                .withReason(reason("type.scale", "متن ×${Labels.decimal(s)}", origin))
        }
        // Treats a higher ordinal as stricter, so ConfirmLevel's declaration order carries meaning
        // here.
        policy.minConfirm?.let { c ->
            if (c.ordinal > bp.confirm.ordinal)
                bp = bp.copy(confirm = c).withReason(reason("confirm", Labels.confirm(c), origin))
        }
        // Not a minimum: this replaces any countdown from prefs, in either direction. The floor
        // still clamps it to 3–30 s.
        policy.sosCountdownS?.let { s ->
            bp = bp.copy(sos = bp.sos.copy(cancelCountdownS = s))
                .withReason(reason("sos", "شمارش کمک فوری: ${PersianDigits.toPersian(s)} ثانیه", origin))
        }
        // This reimposes ALWAYS even when the user's prefs turned captions down.
        if (policy.forceCaptions && bp.voice.captions != CaptionMode.ALWAYS)
            bp = bp.copy(voice = bp.voice.copy(captions = CaptionMode.ALWAYS))
                .withReason(reason("voice.captions", Labels.captions(CaptionMode.ALWAYS), origin))
        // This floors the result for callers that use applyPolicy alone. Inside compose the floor
        // runs once more on this output.
        return enforceSafetyFloor(bp)
    }

    // ===== Safety floor — the single terminal authority ======================

    /**
     * Enforces the safety floor on ANY final Blueprint (idempotent). Clamps every
     * safety value — SOS visibility + countdown, HOLD window, target size,
     * reminder cadence, text scale, voice rate…. [compose] runs it last, so its
     * clamps are the final word.
     * SOS visibility, target size and accent changes log a reason to
     * [Blueprint.appliedRules].
     */
    fun enforceSafetyFloor(bp0: Blueprint): Blueprint {
        var bp = bp0
        val origin = "کف ایمنی"
        if (!bp.sos.alwaysVisible) {
            bp = bp.copy(sos = bp.sos.copy(alwaysVisible = true))
                .withReason(reason("sos", "کمک فوری همیشه در دسترس است", origin))
        }
        // Clamped without a reason, e.g. 1 → 3 and 45 → 30.
        val cd = bp.sos.cancelCountdownS.coerceIn(3, 30)
        if (cd != bp.sos.cancelCountdownS) bp = bp.copy(sos = bp.sos.copy(cancelCountdownS = cd))
        // Only an out-of-range target logs a reason, e.g. 48 → 56 or 150 → 120.
        val target = bp.minTargetDp.coerceIn(56, 120)
        if (target != bp.minTargetDp)
            bp = bp.copy(minTargetDp = target).withReason(reason("minTarget", "دکمه\u200Cها دست\u200Cکم ۵۶dp", origin))
        // Silent clamp, e.g. a scale of 2.5 becomes 2.
        val scale = bp.type.scale.coerceIn(1f, 2f)
        if (scale != bp.type.scale) bp = bp.copy(type = TypeConfig(scale))
        // Silent clamp, e.g. a user rate of 0.5 becomes 0.7. The severe-vision ceiling of 0.8 lies
        // inside this range.
        val rate = bp.voice.rate.coerceIn(0.7f, 1.1f)
        if (rate != bp.voice.rate) bp = bp.copy(voice = bp.voice.copy(rate = rate))
        val reminders = bp.reminders.copy(
            repeat = bp.reminders.repeat.coerceIn(1, 5),
            repeatIntervalMin = bp.reminders.repeatIntervalMin.coerceIn(1, 30),
        )
        if (reminders != bp.reminders) bp = bp.copy(reminders = reminders)
        // HOLD keeps a clamped hold window; TAP has none
        val touch = bp.touch.run {
            // TAP always ends with holdMs 0, whatever was stored. HOLD keeps its window within
            // 300–2000 ms.
            copy(
                holdMs = if (mode == TouchMode.HOLD) holdMs.coerceIn(300, 2000) else 0,
                debounceMs = debounceMs.coerceIn(0, 1500),
            )
        }
        if (touch != bp.touch) bp = bp.copy(touch = touch)
        // an accent with too little contrast becomes its readable variant (see safeAccent)
        val safe = safeAccent(bp.accent, bp.theme, bp.waveSeed)
        // Compared ignoring case, so a value that differs only in hex letter case is not treated
        // as a change and logs no reason.
        if (!safe.equals(bp.accent, ignoreCase = true)) {
            bp = bp.copy(accent = safe)
                .withReason(reason("accent", "رنگ تأکید پررنگ\u200Cتر", "خوانایی بهتر؛ $origin"))
        }
        // never let a tile of a disabled module survive the floor; an empty
        // home falls back to the layout's defaults
        val tiles = bp.tiles.distinct().take(bp.layout.capacity)
            .let { fitTiles(bp.layout, it, bp.modules) }
            .ifEmpty { fitTiles(bp.layout, bp.layout.defaultTiles, bp.modules) }
        // If every given tile was disabled, the layout's defaults are refitted, so the home is not
        // left empty whenever a default remains enabled.
        if (tiles != bp.tiles) bp = bp.copy(tiles = tiles)
        // invariants
        if (bp.version < 1) bp = bp.copy(version = 1)
        // Truncated without a reason. The wave seed was already taken from the untruncated name,
        // so the accent does not change.
        if (bp.addressAs.length > 24) bp = bp.copy(addressAs = bp.addressAs.take(24))
        return bp
    }

    // ===== Contrast validation ==============================================

    /** Colour drawn on the accent: black under CONTRAST, white otherwise. */
    fun onAccent(theme: ThemeMode): Int =
        if (theme == ThemeMode.CONTRAST) 0x000000 else 0xFFFFFF

    /**
     * Guarantees the accent keeps a 4.5:1 contrast against [onAccent] for the
     * theme. An unparsable accent falls back to the theme's default accent.
     * Returns the accent as given when it already passes, else the adjusted
     * colour as hex.
     */
    fun safeAccent(accent: String, theme: ThemeMode, seed: Long): String {
        val fallback = if (theme == ThemeMode.CONTRAST) "#FFD23F"
            else PersonaWave.accentFor(seed)
        // The double-bang relies on the theme's fallback accent parsing; if it does not, this
        // throws.
        val rgb = ColorMath.parse(accent) ?: ColorMath.parse(fallback)!!
        // The return keeps the caller's exact string only when it parsed and needed no adjustment.
        // A malformed input always comes back as the hex of the fallback, adjusted if needed.
        val safe = ColorMath.ensureContrast(rgb, onAccent(theme), 4.5)
        // keep a custom accent verbatim when it is fine as typed; re-emit only
        // the contrast-adjusted or malformed value
        return if (safe == rgb && ColorMath.parse(accent) != null) accent else ColorMath.toHex(safe)
    }

    // ===== Tile fitting to a Layout =========================================

    /**
     * Fits [tiles] into [layout]'s capacity, dropping module-gated tiles the
     * [modules] selection disabled. When tiles were dropped, leftover slots are
     * filled from an ordered backfill, up to the smaller of the layout's
     * capacity and the number of distinct tiles given — never more tiles than
     * were asked for.
     */
    fun fitTiles(layout: Layout, tiles: List<TileId>, modules: Set<ModuleId>): List<TileId> {
        // A tile with no gating module always counts as on.
        fun TileId.on(): Boolean = module?.let { it in modules } ?: true
        val kept = tiles.distinct()
            .filter { it.on() }
            .take(layout.capacity)
            .toMutableList()
        // Counts only distinct tiles switched off by the module selection, and counts them before
        // the capacity cut. Tiles lost to capacity alone therefore never trigger a backfill.
        // Example: [CALL, MEDS, TODAY] with MEDS disabled and capacity 4 gives kept [CALL, TODAY],
        // dropped 1, cap min(4, 3) = 3, so MESSAGE is added and the result is [CALL, TODAY,
        // MESSAGE].
        val dropped = tiles.distinct().size - tiles.distinct().count { it.on() }
        if (dropped > 0) {
            for (extra in listOf(
                TileId.CALL, TileId.MESSAGE, TileId.MEDS, TileId.TODAY, TileId.READ,
                TileId.ALBUM, TileId.FAMILY, TileId.MORE,
            )) {
                // Fill to capacity, but never past the number of tiles given.
                val cap = minOf(layout.capacity, tiles.distinct().size)
                if (kept.size >= cap) break
                // MEDS sits in the backfill order but is skipped whenever its module is off, so
                // backfill never reintroduces a tile the selection removed.
                if (extra !in kept && extra.on()) kept.add(extra)
            }
        }
        return kept
    }
}
