/*
 * Shows, for one senior, a switch per module and lets the carer send the changed set as a
 * proposal. Its ViewModel, keyed by senior, exposes the stored state (base), the edited set
 * (wanted), the sending flag, a note and a dirty flag; the screen reads them and calls toggle and
 * send back. The edit mode for module toggling decides whether the switches work and whether the
 * send bar shows at all. Leaving with unsent edits goes through discardGuard, and onProposals is
 * passed to CareEvents as its onSent callback.
 */
package app.aldebex.family.care

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.aldebex.family.R
import app.aldebex.family.core.fa
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.PrimaryButton
import app.aldebex.family.ui.discardGuard
import app.aldebex.model.EditMode
import app.aldebex.model.ModuleId
import app.aldebex.model.Scope

/** String resource that names a module. */
private fun moduleBody(m: ModuleId) = when (m) {
    // Used as an expression over the enum with no else branch, so adding a ModuleId fails to
    // compile until it gets a string here.
    ModuleId.CALLS -> R.string.module_calls
    ModuleId.MESSAGES -> R.string.module_messages
    ModuleId.MEDS -> R.string.module_meds
    ModuleId.TODAY -> R.string.module_today
    ModuleId.READER -> R.string.module_reader
    ModuleId.ASSISTANT -> R.string.module_assistant
    ModuleId.ALBUM -> R.string.module_album
    ModuleId.MOOD -> R.string.module_mood
}

/**
 * TopAppBar is an experimental Material 3 API, so this opt-in is needed to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModulesScreen(
    seniorId: String,
    onBack: () -> Unit,
    onProposals: () -> Unit,
) {
    val c = LocalAppContainer.current
    // The key includes seniorId so each senior gets a separate ViewModel in the same store;
    // without it, opening a second senior would reuse the first one's state.
    val vm = viewModel<ModulesViewModel>(
        key = "modules-$seniorId",
        factory = viewModelFactory {
            // createSavedStateHandle is only valid inside an initializer block, which is why the
            // ViewModel is built here and not passed in.
            initializer { ModulesViewModel(seniorId, c.seniors, c.care, createSavedStateHandle()) }
        },
    )
    // Collecting with lifecycle stops reading these flows while the screen is not at least
    // started.
    val base by vm.base.collectAsStateWithLifecycle()
    val wanted by vm.wanted.collectAsStateWithLifecycle()
    val sending by vm.sending.collectAsStateWithLifecycle()
    val note by vm.note.collectAsStateWithLifecycle()
    val dirty by vm.dirty.collectAsStateWithLifecycle()
    CareEvents(vm, onSent = onProposals)

    // EditMode.OFF both hides the send bar and disables every switch below.
    val mode = base.mode(Scope.MODULES_TOGGLE)
    // changes() is re-run only when wanted or base.config change, not on every recomposition.
    val changes = remember(wanted, base.config) { vm.changes() }
    // Ask before leaving with unsent edits.
    val leave = discardGuard(
        dirty && mode != EditMode.OFF && !sending,
        onBack,
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.modules_title)) },
                navigationIcon = {
                    IconButton(onClick = leave) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
        bottomBar = {
            if (mode != EditMode.OFF) {
                // Navigation bar and keyboard padding keep the send button above both.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .imePadding()
                        .padding(16.dp),
                ) {
                    // With three changes, for example, the label is editor_send_n filled with
                    // changes.size passed through fa(); with none it reads editor_no_changes.
                    val label = if (changes.isEmpty()) stringResource(R.string.editor_no_changes)
                    else stringResource(R.string.editor_send_n, changes.size.fa())
                    // Enabled only when there is at least one change; loading follows the sending
                    // flag.
                    PrimaryButton(
                        text = label,
                        onClick = { vm.send() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = changes.isNotEmpty(),
                        loading = sending,
                    )
                }
            }
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.modules_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Rows follow the declaration order of ModuleId.
            ModuleId.entries.forEach { m ->
                // The assistant stays off while AI is disabled.
                val keepOff = m == ModuleId.ASSISTANT && !base.aiEnabled
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(moduleBody(m)), modifier = Modifier.weight(1f))
                    // A null wanted shows every switch off, and the assistant row shows off and
                    // cannot be toggled whenever keepOff holds, whatever wanted contains.
                    Switch(
                        checked = m in wanted.orEmpty() && !keepOff,
                        onCheckedChange = { vm.toggle(m, it) },
                        enabled = mode != EditMode.OFF && !keepOff,
                    )
                }
            }
            // The note is shown only when non-empty, inserted into the supporting text.
            if (note.isNotEmpty()) Text(
                stringResource(R.string.supporting_this_appears_in, note),
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
