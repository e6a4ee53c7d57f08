/*
 * Shows the seniors from the app container's repository as a list, with an empty-state prompt when
 * there are none and an add button always last. Tapping a row stores that senior's id in saveable
 * state, which opens a confirm dialog for it. The dialog's wording and destructive styling depend
 * on whether the senior's link has ended, and confirming passes the state holder and the chosen
 * senior to circlesScreenLeave.
 */
package app.aldebex.family.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.LocalFamilyDark
import app.aldebex.family.ui.LocalSnackbar

@Composable
fun CirclesScreen(onBack: () -> Unit, onAdd: () -> Unit) {
    val c = LocalAppContainer.current
    // Starts as an empty list until the flow first emits, so the empty state can show briefly
    // before data arrives.
    val seniors by c.seniors.all.collectAsStateWithLifecycle(initialValue = emptyList())
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    val context = androidx.compose.ui.platform.LocalContext.current
    // The raw holder is kept apart from the delegated var below, because circlesScreenLeave
    // receives the holder itself; rememberSaveable keeps the pending selection across
    // configuration changes.
    val leavingIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var leavingId: String? by leavingIdState
    // The senior is looked up by id on every recomposition. If that senior drops out of the list,
    // this becomes null and the dialog disappears, even though leavingId keeps its value.
    val leaving = seniors.firstOrNull { it.seniorId == leavingId }
    val dark = LocalFamilyDark.current
    Scaffold(topBar = { FamilyTopBar(title = stringResource(R.string.settings_circles), onBack = onBack) }) { pad ->
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize().padding(pad),
        ) {
            if (seniors.isEmpty()) {
                item {
                    app.aldebex.family.ui.EmptyState(
                        icon = AldebexIcons.users,
                        title = stringResource(R.string.home_empty_title),
                        body = stringResource(R.string.home_empty_body),
                        actionLabel = stringResource(R.string.switcher_add),
                        onAction = onAdd,
                    )
                }
            }
            // Rows are keyed by seniorId, so ids must be unique because LazyColumn rejects
            // duplicate keys. A row's callback sets leavingId, which opens the dialog below.
            items(seniors, key = { it.seniorId }) { s ->
                app.aldebex.family.ui.SeniorRow(s, dark) { leavingId = it }
            }
            item {
                app.aldebex.family.ui.FamilyButton(
                    text = stringResource(R.string.switcher_add),
                    style = app.aldebex.family.ui.FamilyButtonStyle.Outline,
                    icon = AldebexIcons.plus,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onAdd,
                )
            }
        }
    }
    if (leaving != null) {
        val s = leaving
        // The name falls back to displayName when addressAs is blank, so an addressAs of only
        // spaces shows displayName.
        val name = s.addressAs.ifBlank { s.displayName }
        // A circle whose link has ended is cleared rather than left.
        val ended = app.aldebex.family.data.repo.SeniorsRepository.isEnded(s.link)
        // An ended link picks the clear strings and a non-destructive button; any other link uses
        // the leave strings with destructive styling. Dismissing only resets the selection.
        app.aldebex.family.ui.ConfirmDialog(
            title = androidx.compose.ui.res.stringResource(if (ended) R.string.circles_clear_title else R.string.circles_leave_title, name),
            message = androidx.compose.ui.res.stringResource(if (ended) R.string.circles_clear_body else R.string.circles_leave_body, name),
            confirmLabel = stringResource(if (ended) R.string.circles_clear else R.string.circles_leave),
            onConfirm = { circlesScreenLeave(scope, leavingIdState, c, s, snackbar, context, ended, name) },
            onDismiss = { leavingId = null },
            destructive = !ended,
        )
    }
}
