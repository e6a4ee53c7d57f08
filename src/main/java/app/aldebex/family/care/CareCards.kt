/*
 * Builds four tappable rows inside a Compose column for one senior's contacts, medications,
 * reminders and modules, in that fixed order. Each subtitle comes from the nullable config view. A
 * null config or a null section falls back to the hidden label. Otherwise the section's size is
 * passed through fa() into a count string. Each trailing pill shows the edit mode the grant set
 * reports for that row's scope, and each click hands the senior's id to the matching callback.
 */
package app.aldebex.family.care

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.ToggleOn
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.core.fa
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.ListRow
import app.aldebex.model.GrantSet
import app.aldebex.model.Scope
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.SeniorSummary

/**
 * Rows for a senior's contacts, medications, reminders and modules. Each row shows a count,
 * or a "hidden" label when that part of the configuration isn't visible, plus the edit mode
 * granted for it.
 */
@Composable
internal fun ColumnScope.CareCards(
    config: SeniorConfigView?,
    senior: SeniorSummary,
    grants: GrantSet,
    onContacts: (String) -> Unit,
    onMeds: (String) -> Unit,
    onReminders: (String) -> Unit,
    onModules: (String) -> Unit
) {
    // An empty but present contacts list still shows a count of zero, not the hidden label. Only
    // null triggers the fallback.
    ListRow(
        title = stringResource(R.string.care_contacts),
        icon = AldebexIcons.users,
        subtitle = config?.contacts?.let { stringResource(R.string.care_count_people, it.size.fa()) }
            ?: stringResource(R.string.care_hidden),
        trailing = { ModePill(grants.editMode(Scope.CONTACTS_EDIT)) },
        onClick = { onContacts(senior.seniorId) }
    )
    // The medications row sets Tone.WAIT, unlike contacts and reminders. Its pill reads MEDS_EDIT
    // from the same grant set.
    ListRow(
        title = stringResource(R.string.care_meds),
        icon = AldebexIcons.pill,
        tone = Tone.WAIT,
        subtitle = config?.medications
            ?.let { stringResource(R.string.care_count_meds, it.size.fa()) }
            ?: stringResource(R.string.care_hidden),
        trailing = { ModePill(grants.editMode(Scope.MEDS_EDIT)) },
        onClick = { onMeds(senior.seniorId) }
    )
    // No tone is passed here, so ListRow's own default applies.
    ListRow(
        title = stringResource(R.string.care_reminders),
        icon = Icons.Rounded.Alarm,
        subtitle = config?.reminders
            ?.let { stringResource(R.string.care_count_reminders, it.size.fa()) }
            ?: stringResource(R.string.care_hidden),
        trailing = { ModePill(grants.editMode(Scope.REMINDERS_EDIT)) },
        onClick = { onReminders(senior.seniorId) }
    )
    // The count is the size of blueprint.modules, so a present blueprint with no modules shows
    // zero. Only a null blueprint shows the hidden label.
    ListRow(
        title = stringResource(R.string.care_modules),
        icon = Icons.Rounded.ToggleOn,
        tone = Tone.OK,
        subtitle = config?.blueprint
            ?.let { stringResource(R.string.care_modules_on, it.modules.size.fa()) }
            ?: stringResource(R.string.care_hidden),
        trailing = { ModePill(grants.editMode(Scope.MODULES_TOGGLE)) },
        onClick = { onModules(senior.seniorId) }
    )
}
