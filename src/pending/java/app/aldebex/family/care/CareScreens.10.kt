/*
 * Shows a senior's module switches. The screen collects three streams from ModulesViewModel: the
 * wanted module set, the base state and the note. It derives the edit mode from base through
 * modulesScope and shows either an error or loading placeholder, or a list with a scope banner, a
 * card of switches and an optional note field. User input flows back through vm.toggle and
 * vm.onNote.
 */
package app.aldebex.family.care

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.aldebex.engine.blueprint.Labels
import app.aldebex.family.R
import app.aldebex.family.ui.ErrorState
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.ListRow
import app.aldebex.family.ui.LoadingList
import app.aldebex.model.EditMode
import app.aldebex.model.ModuleId
import app.aldebex.model.Scope

// ───────────────────────── modüller ─────────────────────────

// Module list: one switch per module; switches and the note field are only active while editing is allowed.
@Composable
fun ModulesScreen(seniorId: String, onBack: () -> Unit, onProposals: () -> Unit) {
    // The initializer runs only when no ModulesViewModel is stored yet for this owner and key, so
    // seniorId is read when the view model is first created.
    val vm: ModulesViewModel = viewModel { ModulesViewModel(seniorId) }
    val wanted by vm.wanted.collectAsStateWithLifecycle()
    val base by vm.base.collectAsStateWithLifecycle()
    val note by vm.note.collectAsStateWithLifecycle()
    val mode = modulesScope(base)
    val leave = onBack
    Scaffold(topBar = {
        FamilyTopBar(stringResource(R.string.care_modules), name = base.name, onBack = leave)
    }) { pad ->
        val current = wanted
        if (base.loading || current == null) {
            // The error view appears only when no config has loaded. For example, error non-null
            // with config null gives ErrorState, while the same error with config present shows
            // LoadingList.
            base.error?.takeIf { base.config == null }?.let {
                ErrorState(it, vm::reload, Modifier.padding(pad))
            } ?: LoadingList(Modifier.padding(pad))
            // Leaving the Scaffold content here keeps the list from being built while data is
            // missing.
            return@Scaffold
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { ScopeModeBanner(mode, base.name, Scope.MODULES_TOGGLE) }
            item {
                FamilyCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(6.dp)) {
                    // Rows follow the declaration order of ModuleId, and a switch is on when its
                    // module is in the wanted set.
                    ModuleId.entries.forEach { m ->
                        ListRow(
                            title = Labels.module(m),
                            subtitle = stringResource(moduleBody(m)),
                            trailing = {
                                Switch(
                                    checked = m in current,
                                    onCheckedChange = { vm.toggle(m, it) },
                                    enabled = mode != EditMode.OFF
                                )
                            },
                            divider = false
                        )
                    }
                }
            }
            item { Spacer(Modifier.height(4.dp)) }
            // In OFF mode the note field is left out of the list entirely, rather than shown
            // disabled.
            if (mode != EditMode.OFF) item {
                NoteField(note, { vm.onNote(it) }, base.name)
            }
        }
    }
}
