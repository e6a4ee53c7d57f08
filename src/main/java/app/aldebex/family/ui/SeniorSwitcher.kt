/*
 * Renders `SeniorSummary` lists as Compose chips in two forms. One is a scrolling row with a chip
 * per active senior, then one per pending senior, then an add chip. The other is a single selector
 * chip that opens a dropdown of seniors. Neither composable owns the selection: the caller
 * supplies `selectedId` or `selected`, and taps go back out through the callbacks. Every label
 * uses `addressAs`, or `displayName` when that is blank, and each avatar tint comes from
 * `seniorAccent` applied to the `LocalFamilyDark` value. The selector's menu-open flag is the only
 * state held locally.
 */
package app.aldebex.family.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import app.aldebex.family.R
import app.aldebex.model.SeniorSummary

/**
 * Horizontally scrolling row of senior chips: tap a chip to select that senior.
 * Pending seniors and an "add" chip follow the active ones.
 */
@Composable
fun SeniorSwitcherRow(
    seniors: List<SeniorSummary>,
    pending: List<SeniorSummary>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onPending: (SeniorSummary) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The accent is read once here and passed to `seniorAccent` for every chip, so all avatars in
    // the row derive their tint from the same base value.
    val accent = LocalFamilyDark.current
    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A chip is selected only when its `seniorId` equals `selectedId`. With a null or
        // unmatched `selectedId` no chip is selected, and if two summaries share an id, both show
        // as selected.
        seniors.forEach { h ->
            val selected = h.seniorId == selectedId
            // The string is resolved here because the `semantics` lambda is not composable and
            // cannot call `stringResource` itself.
            val selectedDesc = stringResource(R.string.switcher_selected)
            FilterChip(
                selected = selected,
                onClick = { onSelect(h.seniorId) },
                label = {
                    Text(
                        h.addressAs.ifBlank { h.displayName },
                        style = MaterialTheme.typography.labelLarge,
                    )
                },
                leadingIcon = {
                    SeniorAvatar(
                        h.addressAs.ifBlank { h.displayName },
                        accent = seniorAccent(h, accent),
                        size = 24.dp,
                    )
                },
                shape = FamilyShapes.pill,
                colors = FilterChipDefaults.filterChipColors(
                    // Selected = unmistakable: saturated container + a11y state
                    // (read-aloud users get the cue too).
                    selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
                modifier = Modifier.semantics {
                    // Only the selected chip gets a state description; unselected chips add none
                    // of their own.
                    if (selected) stateDescription = selectedDesc
                },
            )
        }
        // Pending chips pass the whole summary to `onPending` rather than just the id, and their
        // label formats the name into the `switcher_pending` string.
        pending.forEach { h ->
            // Pending seniors are never selected; a tap hands them to onPending.
            FilterChip(
                selected = false,
                onClick = { onPending(h) },
                label = {
                    Text(stringResource(
                        R.string.switcher_pending,
                        h.addressAs.ifBlank { h.displayName },
                    ))
                },
                leadingIcon = {
                    Icon(
                        Icons.Rounded.Schedule,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                },
                shape = FamilyShapes.pill,
            )
        }
        // The add chip is emitted unconditionally, so the row shows at least this chip even when
        // both lists are empty.
        FilterChip(
            selected = false,
            onClick = onAdd,
            label = {
                Text(stringResource(R.string.switcher_add))
            },
            leadingIcon = {
                Icon(Icons.Rounded.Add, contentDescription = null)
            },
            shape = FamilyShapes.pill,
        )
    }
}

/**
 * Active-senior chip. With more than one senior a tap opens a menu to switch;
 * the chip is announced as one labeled control and the avatar has no own description.
 */
@Composable
fun SeniorSelector(
    seniors: List<SeniorSummary>,
    selected: SeniorSummary?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no selected senior nothing is drawn at all, neither the chip nor the menu, even if
    // `seniors` is non-empty.
    if (selected == null) return
    val accent = LocalFamilyDark.current
    // The open flag survives recomposition but becomes true only through a tap on the chip, which
    // needs more than one senior.
    var open by remember { mutableStateOf(false) }
    // `ifBlank` also treats whitespace as blank: an `addressAs` of "  " falls back to
    // `displayName`.
    val name = selected.addressAs.ifBlank { selected.displayName }
    val desc = stringResource(R.string.switcher_change, name)
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // With zero or one senior `enabled` is false, so the Surface ignores clicks; the guard
        // inside `onClick` repeats the same size check.
        Surface(
            onClick = { if (seniors.size > 1) open = true },
            enabled = seniors.size > 1,
            shape = FamilyShapes.pill,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            modifier = Modifier.semantics { contentDescription = desc },
        ) {
            Row(
                modifier = Modifier.padding(start = 6.dp, end = 10.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SeniorAvatar(name, accent = seniorAccent(selected, accent), size = 28.dp)
                Spacer(Modifier.width(8.dp))
                Text(name, style = MaterialTheme.typography.labelLarge)
                // The chevron appears under the same condition that enables the chip, so it shows
                // only when the menu can actually open.
                if (seniors.size > 1) {
                    Icon(
                        imageVector = Icons.Rounded.ExpandMore,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
        // Inside the Box the menu anchors to the chip. It lists every senior, including the
        // current one, and a pick closes the menu before calling `onSelect`, so choosing the
        // already-selected senior still fires the callback.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            seniors.forEach { h ->
                DropdownMenuItem(
                    text = { Text(h.addressAs.ifBlank { h.displayName }) },
                    onClick = {
                        open = false
                        onSelect(h.seniorId)
                    },
                    leadingIcon = {
                        SeniorAvatar(
                            h.addressAs.ifBlank { h.displayName },
                            accent = seniorAccent(h, accent),
                            size = 28.dp,
                        )
                    },
                )
            }
        }
    }
}
