/*
 * Compose dialogs and a chip row for choosing a clock time, a Jalali calendar date and a set of
 * weekdays. Each dialog keeps its draft choice in rememberSaveable state and redraws its title
 * from that draft on every change. The draft goes to onPick only when the confirm button is
 * pressed, and dismissing drops it. Both dialogs lay out their grids as rows of equal-weight
 * square boxes and fill a short last row with empty boxes. The calendar grid runs Saturday first,
 * and WeekdayChips keeps no state of its own.
 */
package app.aldebex.family.care

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.aldebex.engine.text.Jalali
import app.aldebex.engine.text.JalaliDate
import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianDigits
import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.core.fa
import app.aldebex.model.TimeOfDay
import app.aldebex.model.Weekday

import java.time.LocalDate

/**
 * One-letter labels for the weekday chips; WeekdayChips reads this map with getValue, which throws
 * NoSuchElementException for any Weekday that has no entry here.
 */
private val weekdayShort = mapOf(
    Weekday.SAT to "ش", Weekday.SUN to "ی", Weekday.MON to "د", Weekday.TUE to "س",
    Weekday.WED to "چ", Weekday.THU to "پ", Weekday.FRI to "ج",
)

@Composable
fun TimePickerDialog(
    initial: TimeOfDay,
    onDismiss: () -> Unit,
    onPick: (TimeOfDay) -> Unit,
) {
    // The initial argument is read only on first composition, so a later change to initial does
    // not reset a draft the user has already changed.
    var hour by rememberSaveable { mutableIntStateOf(initial.hour) }
    // Rounds down to the five-minute grid so that some cell shows as selected: 37 becomes 35 and 4
    // becomes 0. Without this, a minute such as 37 would match no cell, yet it would still be
    // returned if the user confirmed without touching the grid.
    var minute by rememberSaveable { mutableIntStateOf((initial.minute / 5) * 5) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPick(TimeOfDay(hour, minute)) }, content = pickerOkButton) },
        dismissButton = { TextButton(onClick = onDismiss, content = pickerCancelButton) },
        title = {
            Column {
                Text(
                    Formats.clockOf(TimeOfDay(hour, minute)),
                    style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Black),
                )
                Text(
                    Formats.spokenTime(TimeOfDay(hour, minute)),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.picker_hour), style = MaterialTheme.typography.labelLarge)
                // Twenty-four hours in six columns fill exactly four rows; each label is
                // zero-padded to two digits (7 becomes "07") before digit conversion.
                Grid((0..23).toList(), 6, hour, { it.toString().padStart(2, '0') }) { hour = it }
                Text(stringResource(R.string.picker_minute), style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 6.dp))
                // The twelve values 0, 5, … 55 fill two rows of six.
                Grid((0..55 step 5).toList(), 6, minute, { it.toString().padStart(2, '0') }) { minute = it }
            }
        },
    )
}

/**
 * Single-choice grid whose cells carry the radio-button role and selected semantics, so
 * accessibility services can read the current value. A tap calls onPick, and the caller's state
 * change then recomposes the grid with the new selection.
 */
@Composable
private fun Grid(values: List<Int>, columns: Int, selected: Int, label: (Int) -> String, onPick: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // chunked splits values into rows of at most `columns` items, and the last row holds
        // whatever remains.
        values.chunked(columns).forEach { chunk ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                chunk.forEach { value ->
                    val isSelected = value == selected
                    // weight(1f) gives every cell in the row the same width, and aspectRatio(1f)
                    // makes each cell's height equal to that width.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (isSelected) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.surfaceVariant,
                            )
                            .semantics { this.selected = isSelected }
                            .clickable(role = Role.RadioButton) { onPick(value) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label(value).persianDigits(),
                            color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Filler boxes take up the missing weights, so a short last row keeps the same
                // cell width as the full rows; for example, 8 values in 6 columns leave 4 fillers
                // in the second row.
                if (chunk.size < columns) repeat(columns - chunk.size) { Box(Modifier.weight(1f)) }
            }
        }
    }
}

private fun String.persianDigits(): String =
    PersianDigits.toPersian(this)

/**
 * Keeps two separate states: the shown month (year, month) and the picked day. Paging changes only
 * the shown month, so confirming can return a date that lies outside the month on screen. When
 * minDate is given, days before it are dimmed and cannot be clicked.
 */
@Composable
fun JalaliDatePickerDialog(
    initial: LocalDate,
    onDismiss: () -> Unit,
    minDate: LocalDate? = null,
    onPick: (LocalDate) -> Unit,
) {
    // Recomputed on every composition, but only used to seed year and month on the first one.
    val start = JalaliDate.of(initial)
    var year by rememberSaveable { mutableIntStateOf(start.year) }
    var month by rememberSaveable { mutableIntStateOf(start.month) }
    // Stored as an epoch day in a long state so that the saved value is a plain number; picked is
    // rebuilt from it on each recomposition.
    var pickedDay by rememberSaveable { mutableLongStateOf(initial.toEpochDay()) }
    val picked = LocalDate.ofEpochDay(pickedDay)

    /** Moves the visible month. */
    fun showMonth(m: JalaliMonth) {
        year = m.year
        month = m.month
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPick(picked) }, content = pickerOkButton) },
        dismissButton = { TextButton(onClick = onDismiss, content = pickerCancelButton) },
        title = {
            Text(
                PersianCalendarNames.fullDate(picked),
                style = MaterialTheme.typography.titleLarge,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Header row: the previous arrow, then the month name with the year in Persian
                // digits filling the remaining width, then the next arrow. The arrows build the
                // new shown month from JalaliMonth's previous() and next().
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // In a right-to-left layout this first child sits on the right; the auto-mirrored
                    // arrows of MonthArrows point the paging way in either direction.
                    IconButton(onClick = { showMonth(JalaliMonth(year, month).previous()) }, content = previousMonthIcon)
                    Text(
                        "${PersianCalendarNames.monthName(month)} ${year.fa()}",
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = { showMonth(JalaliMonth(year, month).next()) }, content = nextMonthIcon)
                }
                Row {
                    // Column headings in Saturday-first order, which must match the offset
                    // computed below.
                    listOf("ش", "ی", "د", "س", "چ", "پ", "ج").forEach { name ->
                        Text(
                            name,
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // DayOfWeek.value runs from Monday 1 to Sunday 7, so (value + 1) % 7 maps Saturday
                // (6) to 0, Sunday (7) to 1 and Friday (5) to 6. A month that starts on a Tuesday
                // gets offset 3, which leaves Saturday, Sunday and Monday blank.
                val firstDate = Jalali.toGregorian(year, month, 1)
                // Blank cells so day 1 lands under its Saturday-first weekday column.
                val offset = (firstDate.dayOfWeek.value + 1) % 7
                val monthLength = Jalali.monthLength(year, month)
                // The cell list is `offset` nulls followed by the day numbers; with offset 3 and
                // 31 days that makes 34 cells, giving four full weeks and a last row of six.
                val days: List<Int?> = List(offset) { null } + (1..monthLength).toList()
                days.chunked(7).forEach { week ->
                    Row {
                        // Null cells become blank squares the same size as day cells, so the
                        // columns stay aligned.
                        week.forEach { day ->
                            if (day == null) Box(Modifier.weight(1f).aspectRatio(1f))
                            else {
                                val date = Jalali.toGregorian(year, month, day)
                                // minDate is inclusive: a day equal to minDate stays enabled.
                                val enabled = minDate == null || !date.isBefore(minDate)
                                // Compared as LocalDate values, so the highlight appears only
                                // while the picked day's month is the one on screen.
                                val isSelected = date == picked
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .aspectRatio(1f)
                                        .padding(2.dp)
                                        .clip(CircleShape)
                                        .background(
                                            if (isSelected) MaterialTheme.colorScheme.primary
                                            else Color.Transparent,
                                        )
                                        .semantics {
                                            // Each day cell is announced by its full date rather
                                            // than by the bare day number.
                                            contentDescription = PersianCalendarNames.fullDate(date)
                                            this.selected = isSelected
                                        }
                                        .clickable(enabled = enabled, role = Role.RadioButton) { pickedDay = date.toEpochDay() },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The when branches are checked in order, so the selected
                                    // colour takes priority over the disabled outline colour.
                                    Text(
                                        day.fa(),
                                        color = when {
                                            isSelected -> MaterialTheme.colorScheme.onPrimary
                                            !enabled -> MaterialTheme.colorScheme.outline
                                            else -> MaterialTheme.colorScheme.onSurface
                                        },
                                    )
                                }
                            }
                        }
                        // Pads the last week so its cells stay one seventh wide; for example, a
                        // six-cell row gets one filler.
                        if (week.size < 7) repeat(7 - week.size) { Box(Modifier.weight(1f)) }
                    }
                }
            }
        },
    )
}

/**
 * Stateless: the caller owns selected and must apply each toggle itself in onToggle, and enabled
 * is passed unchanged to every chip.
 */
@Composable
fun WeekdayChips(
    selected: Set<Weekday>,
    onToggle: (Weekday) -> Unit,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // This list is indexed by weekday.ordinal below, so the declaration order of Weekday must
        // match this Saturday-first list.
        val names = PersianCalendarNames.weekdaysSaturdayFirst
        // Makes one chip per enum entry, in declaration order, each taking an equal share of the
        // row width.
        Weekday.entries.forEach { weekday ->
            FilterChip(
                selected = weekday in selected,
                onClick = { onToggle(weekday) },
                label = { Text(weekdayShort.getValue(weekday), textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) },
                modifier = Modifier
                    .weight(1f)
                    // The chip label is a single letter — name it for TalkBack.
                    .semantics { contentDescription = names[weekday.ordinal] },
                enabled = enabled,
            )
        }
    }
}
