package app.aldebex.engine.blueprint

import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.BlueprintOp
import app.aldebex.model.ConfigChange
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.Schedule
import app.aldebex.model.SeniorConfig
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.ThemeMode
import app.aldebex.model.TimeOfDay
import app.aldebex.model.TouchMode
import app.aldebex.model.VoiceReplies
import app.aldebex.model.Weekday
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId

/**
 * Human-Persian description of an applied structured change. Each [ConfigChange] renders to a
 * calm, single-meaning line; a patch yields one line per op.
 */
object ChangeDescriber {

    // Zero-width non-joiner.
    private const val Z = "\u200C"

    /**
     * Describes [change] in [config] context, resolving known ids to the names the person
     * actually said. Without a config every list is treated as known and empty.
     */
    fun describe(change: ConfigChange, config: SeniorConfig? = null): List<String> {
        // Without a config every list counts as known and empty, so each upsert reads as an
        // addition and each removal stays anonymous. UNKNOWN is different: it gives the neutral
        // caption that makes no claim about add or edit.
        val known = config?.let(KnownItems::of) ?: KnownItems.EMPTY
        return describe(change, known)
    }

    /**
     * [describe] against the given [known] items; a list that is `null` there leaves its
     * captions anonymous.
     */
    fun describe(change: ConfigChange, known: KnownItems): List<String> = when (change) {
        is ConfigChange.ContactUpsert -> listOf(
            when (known.contacts?.containsKey(change.contact.id)) {
                true -> "ویرایش مخاطب «${change.contact.name}»"
                false -> "افزودن مخاطب «${change.contact.name}»"
                null -> "مخاطب «${change.contact.name}»"
            },
        )
        is ConfigChange.ContactRemove -> listOf(
            known.contacts?.get(change.contactId)?.let { "حذف مخاطب «$it»" } ?: "حذف یک مخاطب",
        )
        is ConfigChange.ContactReorder -> listOf("تغییر ترتیب مخاطبان")

        is ConfigChange.ReminderUpsert -> listOf(
            when (known.reminders?.containsKey(change.reminder.id)) {
                true -> "ویرایش یادآور «${change.reminder.title}»"
                false -> "یادآور تازه: «${change.reminder.title}»"
                null -> "یادآور «${change.reminder.title}»"
            },
        )
        is ConfigChange.ReminderRemove -> listOf(
            known.reminders?.get(change.reminderId)?.let { "حذف یادآور «$it»" } ?: "حذف یک یادآور",
        )

        is ConfigChange.MedicationUpsert -> listOf(
            when (known.medications?.containsKey(change.plan.id)) {
                true -> "ویرایش داروی «${change.plan.name}»"
                false -> "داروی تازه: «${change.plan.name}»"
                null -> "داروی «${change.plan.name}»"
            },
        )
        is ConfigChange.MedicationRemove -> listOf(
            known.medications?.get(change.planId)?.let { "حذف داروی «$it»" } ?: "حذف یک دارو",
        )

        is ConfigChange.ModuleSet ->
            listOf((if (change.enabled) "روشن کردن «" else "خاموش کردن «") + Labels.module(change.module) + "»")

        is ConfigChange.BlueprintPatchChange -> change.ops.mapNotNull(::describe)

        // An unrecognised change still yields a line, so summaryOf reports one change rather than
        // "no change".
        ConfigChange.Unknown -> listOf("تغییری که این نسخه نمی‌شناسد")
    }

    /**
     * The sub-bullets for an upsert — what actually changed: for an edit, what's *new* relative
     * to what was there (a rename shows "«old» به «new»"; a new phone shows the value and what it
     * replaced); for a new entry, what makes it what it is. Other changes yield no lines.
     */
    fun details(
        change: ConfigChange,
        config: SeniorConfig? = null,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<String> {
        // Shared by the medication and reminder branches for re-enabling an existing entry.
        val enabledWord = "یادآوری روشن می‌شود"
        return when (change) {
            is ConfigChange.ContactUpsert -> {
                val new = change.contact
                val old = config?.contacts?.find { it.id == new.id }
                buildList {
                    if (old != null && old.name != new.name) add("نام: «${old.name}» به «${new.name}»")
                    // For a new contact old is null, so any non-blank relation is listed. A
                    // relation changed to blank or null adds no line.
                    if (old?.relation != new.relation) new.relation?.takeIf { it.isNotBlank() }?.let { add("نسبت: $it") }
                    if (old?.phones != new.phones) {
                        // The replaced numbers are appended only when the old entry had some. A
                        // new contact just shows its numbers.
                        val was = old?.phones?.takeIf { it.isNotEmpty() }
                            ?.let { " (به‌جای ${phones(it)})" }.orEmpty()
                        // The label is plural only for more than one number. An empty phone list
                        // still yields a line with no numbers.
                        add((if (new.phones.size > 1) "شماره‌ها: " else "شماره: ") + phones(new.phones) + was)
                    }
                    // Fires for a new emergency contact and for an existing contact that becomes
                    // one. It does not fire when an emergency contact is unchanged.
                    if (new.isEmergency && old?.isEmergency != true) {
                        add("مخاطب اضطراری می‌شود: هنگام کمک فوری به او زنگ زده می‌شود")
                    }
                    if (!new.isEmergency && old?.isEmergency == true) add("دیگر مخاطب اضطراری نیست")
                }
            }
            is ConfigChange.MedicationUpsert -> {
                val new = change.plan
                val old = config?.medications?.find { it.id == new.id }
                buildList {
                    if (old != null && old.name != new.name) add("نام: «${old.name}» به «${new.name}»")
                    // A dose cleared to blank is not reported, and neither are cleared
                    // instructions or notes below.
                    if (old?.dose != new.dose) new.dose?.takeIf { it.isNotBlank() }?.let { add("مقدار: $it") }
                    // A schedule with no times and no one-off produces no time line, even when it
                    // changed.
                    if (old?.schedule != new.schedule) schedule(new.schedule, zone)?.let { add("زمان: $it") }
                    if (old?.instructions != new.instructions) {
                        new.instructions?.takeIf { it.isNotBlank() }?.let { add("توضیح: $it") }
                    }
                    // A change of the enabled state is only reported for an existing plan.
                    if (old != null && old.enabled != new.enabled) {
                        add(if (!new.enabled) "یادآوری خاموش می‌شود" else enabledWord)
                    }
                    // Like emergency contacts, this is reported for a new important plan or when
                    // the flag turns on.
                    if (new.important && old?.important != true) {
                        add("اگر نوبتی ثبت نشود، به خانواده‌ای که داروها را می‌بیند خبر داده می‌شود")
                    }
                    if (!new.important && old?.important == true) add("دیگر برای نوبت ثبت‌نشده به خانواده خبر داده نمی‌شود")
                }
            }
            is ConfigChange.ReminderUpsert -> {
                val new = change.reminder
                val old = config?.reminders?.find { it.id == new.id }
                buildList {
                    if (old != null && old.title != new.title) add("عنوان: «${old.title}» به «${new.title}»")
                    if (old?.schedule != new.schedule) schedule(new.schedule, zone)?.let { add("زمان: $it") }
                    if (old?.note != new.note) new.note?.takeIf { it.isNotBlank() }?.let { add("یادداشت: $it") }
                    if (old != null && old.enabled != new.enabled) {
                        add(if (!new.enabled) "یادآوری خاموش می‌شود" else enabledWord)
                    }
                }
            }
            else -> emptyList()
        }
    }

    /**
     * Numbers are joined with the Persian comma, and each is converted to Persian digits.
     */
    private fun phones(list: List<String>) = list.joinToString("، ") { PersianDigits.toPersian(it) }

    /** A reminder's timing as one line, e.g. "دوشنبه و چهارشنبه ساعت ۴:۳۰" (null when it has none). */
    internal fun schedule(schedule: Schedule, zone: ZoneId): String? {
        // A one-off time takes precedence: times and days are ignored whenever oneOffAt is set.
        schedule.oneOffAt?.let { at ->
            val local = Instant.ofEpochMilli(at).atZone(zone)
            return "یک بار: ${PersianCalendarNames.weekdayDayMonth(local.toLocalDate())} ساعت " +
                // Local wall-clock time in [zone].
                PersianDigits.toPersian(TimeOfDay(local.hour, local.minute).toString())
        }
        // With no times and no one-off there is nothing to say; callers skip the time line on
        // null.
        if (schedule.times.isEmpty()) return null
        // Times are sorted so the caption does not depend on the order they were entered.
        val times = schedule.times.sorted().joinToString(" و ") { PersianDigits.toPersian(it.toString()) }
        // An empty day set and a full set of 7 both mean daily. For example, days {MON, WED} give
        // two weekday names and never "every day".
        val days = if (schedule.days.isEmpty() || schedule.days.size == 7) {
            "هر روز"
        } else {
            // Walking Weekday.entries keeps enum order no matter how the day set iterates.
            Weekday.entries.filter { it in schedule.days }
                .joinToString(" و ") { PersianCalendarNames.weekdayName(DayOfWeek.of(it.isoDayNumber)) }
        }
        return "$days ساعت $times"
    }

    /**
     * One Persian line for a single blueprint op, or null when there is nothing worth narrating
     * (the no-op [BlueprintOp.Unknown]).
     */
    fun describe(op: BlueprintOp): String? = when (op) {
        is BlueprintOp.SetLayout -> "چیدمان: ${Labels.layout(op.layout)}"
        is BlueprintOp.SetTiles ->
            "چیدمان کاشی‌ها: " + op.tiles.joinToString("، ") { Labels.tile(it) }
        is BlueprintOp.SetTypeScale -> "اندازه\u0654 متن ×${Labels.decimal(op.scale)}"
        is BlueprintOp.SetTheme -> Labels.theme(op.theme)
        is BlueprintOp.SetAccent -> "رنگ تأکید تازه"
        is BlueprintOp.SetMinTarget -> "دکمه‌ها دست‌کم ${PersianDigits.toPersian(op.dp)}dp"
        is BlueprintOp.SetTouch -> when (op.touch.mode) {
            // Every mode other than HOLD is captioned as a simple touch with its debounce.
            TouchMode.HOLD -> "نگه‌دار برای تأیید"
            else -> "لمس ساده (ضدلرزش ${PersianDigits.toPersian(op.touch.debounceMs)} میلی‌ثانیه)"
        }
        is BlueprintOp.SetVoiceRate -> "سرعت صدا ×${Labels.decimal(op.rate)}"
        is BlueprintOp.SetVoiceReplies ->
            if (op.replies == VoiceReplies.TEXT_FIRST) "پاسخ اول متن" else "پاسخ با صدا"
        is BlueprintOp.SetCaptions -> Labels.captions(op.captions)
        is BlueprintOp.SetSpokenLabels -> if (op.enabled) "برچسب‌های گویا" else "بدون برچسب گویا"
        is BlueprintOp.SetVolumeBoost -> if (op.enabled) "صدای بلندتر" else "صدای معمولی"
        is BlueprintOp.SetVoiceFirst -> Labels.voiceFirst(op.enabled)
        is BlueprintOp.SetAutoRead -> Labels.autoRead(op.enabled)
        is BlueprintOp.SetPhotoFirst ->
            if (op.enabled) "حالت عکس‌محور" else "حالت معمولی (بدون عکس‌محور)"
        is BlueprintOp.SetConfirm -> Labels.confirm(op.level)
        is BlueprintOp.SetSosCountdown -> "شمارش کمک فوری: ${PersianDigits.toPersian(op.seconds)} ثانیه"
        is BlueprintOp.SetReminderRepeat -> "تکرار یادآور: ${PersianDigits.toPersian(op.repeat)} بار"
        is BlueprintOp.SetFlashAlerts ->
            if (op.enabled) "فلش و لرزش برای هشدار" else "بدون فلش هشدار"
        is BlueprintOp.SetAddress -> "خطاب: «${op.addressAs}»"
        // mapNotNull in the patch branch drops this, so a patch made only of Unknown ops describes
        // to an empty list.
        BlueprintOp.Unknown -> null
    }

    /**
     * @param config the config these changes apply to, when known — lets the caption name the
     *   items rather than speaking the interpreter's ids.
     */
    fun summary(changes: List<ConfigChange>, config: SeniorConfig? = null): String =
        summaryOf(changes.flatMap { describe(it, config) })

    /**
     * The caption for already-phrased lines: one change is the line itself; the rest collapse
     * to "X و ۴ تغییر دیگر".
     */
    fun summaryOf(lines: List<String>): String = when (lines.size) {
        // Example: five lines give the first line followed by "and ۴ other changes".
        0 -> "بدون تغییر"
        1 -> lines.first()
        else -> "${lines.first()} و ${PersianDigits.toPersian(lines.size - 1)} تغییر دیگر"
    }

    // Shorthands for the shared setting-value labels.
    private fun themeWord(theme: ThemeMode) = Labels.theme(theme)

    private fun confirmWord(level: ConfirmLevel) = Labels.confirm(level)

    /**
     * What a list's member ids stand for, id → the name the person said. `null` for a list means
     * the caller doesn't know that list, so its captions stay anonymous.
     */
    data class KnownItems(
        val contacts: Map<String, String>? = null,
        val reminders: Map<String, String>? = null,
        val medications: Map<String, String>? = null,
    ) {
        companion object {
            /** Nothing is known about any list: captions stay anonymous. */
            val UNKNOWN = KnownItems()

            /** Every list is known and empty. */
            internal val EMPTY = KnownItems(
                contacts = emptyMap(),
                reminders = emptyMap(),
                medications = emptyMap(),
            )

            /**
             * associate keeps the last entry when ids repeat. Config lists are never null here, so
             * all three lists count as known.
             */
            fun of(config: SeniorConfig) = KnownItems(
                contacts = config.contacts.associate { it.id to it.name },
                reminders = config.reminders.associate { it.id to it.title },
                medications = config.medications.associate { it.id to it.name },
            )

            /**
             * A view may omit a list; that list becomes null, and its captions stay anonymous.
             */
            fun of(view: SeniorConfigView) = KnownItems(
                contacts = view.contacts?.associate { it.id to it.name },
                reminders = view.reminders?.associate { it.id to it.title },
                medications = view.medications?.associate { it.id to it.name },
            )
        }
    }
}
