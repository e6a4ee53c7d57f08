/*
 * Holds one editable, serializable medication entry and converts it both ways with MedicationPlan.
 * of builds a draft from a stored plan, and toPlan turns the draft back into a plan, trimming text
 * and turning blank dose or instructions into null.
 */
package app.aldebex.family.care

import app.aldebex.model.MedicationPlan
import app.aldebex.model.Schedule
import app.aldebex.model.TimeOfDay
import app.aldebex.model.TimeOfDaySerializer
import app.aldebex.model.Weekday
import kotlinx.serialization.Serializable

/**
 * 家人泳道に下書きで持つ 1 服薬。編集中は未検証な中間状態を取るので、保存時に
 * [toPlan] で正規化する。color が null のときは色無し。
 */
@Serializable
data class MedDraft(
    val id: String,
    val name: String = "",
    val dose: String = "",
    val instructions: String = "",
    val times: List<@Serializable(TimeOfDaySerializer::class) TimeOfDay> = listOf(TimeOfDay(8, 0)),
    val days: Set<Weekday> = emptySet(),
    val color: String? = null,
    val important: Boolean = false,
    val enabled: Boolean = true,
    val photoMediaId: String? = null,
) {
    /**
     * A name of only spaces fails this check, and days is not checked, so an empty set still
     * passes.
     */
    val valid: Boolean get() = name.isNotBlank() && times.isNotEmpty()

    /**
     * toPlan does not check valid. Times are deduplicated, then sorted, so [20:00, 8:00, 20:00]
     * becomes [8:00, 20:00].
     */
    fun toPlan(): MedicationPlan =
        MedicationPlan(
            id = id,
            name = name.trim(),
            dose = dose.trim().ifEmpty { null },
            instructions = instructions.trim().ifEmpty { null },
            schedule =
                Schedule(
                    times = times.distinct().sorted(),
                    days = days,
                ),
            photoMediaId = photoMediaId,
            color = color,
            enabled = enabled,
            important = important,
        )

    companion object {
        // A null dose or null instructions become empty strings, which toPlan turns back into
        // null. A plan with no times gets 08:00, so the draft starts with one time.
        fun of(p: MedicationPlan): MedDraft =
            MedDraft(
                id = p.id,
                name = p.name,
                dose = p.dose.orEmpty(),
                instructions = p.instructions.orEmpty(),
                times = p.schedule.times.ifEmpty { listOf(TimeOfDay(8, 0)) },
                days = p.schedule.days,
                color = p.color,
                important = p.important,
                enabled = p.enabled,
                photoMediaId = p.photoMediaId,
            )
    }
}
