package app.aldebex.family.care

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.aldebex.engine.blueprint.Labels
import app.aldebex.family.R
import app.aldebex.family.core.fa
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.ListRow
import app.aldebex.family.ui.LoadingList
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.PrimaryButton
import app.aldebex.family.ui.SecondaryButton
import app.aldebex.family.ui.SectionHeader
import app.aldebex.family.ui.discardGuard
import app.aldebex.model.CaptionMode
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.Layout
import app.aldebex.model.Scope
import app.aldebex.model.ThemeMode
import kotlinx.coroutines.flow.map

/** Choice chips, one per option, wrapping onto more rows as needed. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> ChoiceChips(options: List<T>, selected: (T) -> Boolean, label: @Composable (T) -> String, onPick: (T) -> Unit) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { o -> FilterChip(selected(o), { onPick(o) }, { Text(label(o)) }) }
    }

/** One row of choice chips under a heading. */
@Composable
private fun <T> Choices(title: Int, options: List<T>, selected: (T) -> Boolean, label: (T) -> String, onPick: (T) -> Unit) {
    SectionHeader(stringResource(title))
    ChoiceChips(options, selected, { label(it) }, onPick)
}

/** A titled row with a switch, and a line of [body] under the title when given. */
@Composable
internal fun SwitchRow(title: Int, body: Int?, on: Boolean, onChange: (Boolean) -> Unit) = ListRow(
    stringResource(title), subtitle = body?.let { stringResource(it) },
    trailing = { Switch(on, onChange) }, divider = false,
)

/**
 * The senior's home screen, edited against a live preview; what changed goes to the senior as one
 * proposal, after which [onSubmitted] opens the proposals.
 */
@Composable
fun HomeEditorScreen(seniorId: String, onBack: () -> Unit, onSubmitted: () -> Unit) {
    val c = LocalAppContainer.current
    val vm: HomeEditorViewModel = viewModel(
        key = "home-editor-$seniorId",
        factory = viewModelFactory {
            initializer {
                HomeEditorViewModel(seniorId, c.seniors, c.care, c.session.user.map { it?.displayName.orEmpty() }, createSavedStateHandle())
            }
        },
    )
    val base by vm.base.collectAsStateWithLifecycle()
    val state by vm.state.collectAsStateWithLifecycle()
    val dirty by vm.dirty.collectAsStateWithLifecycle()
    CareEvents(vm, onSent = onSubmitted)
    val leave = discardGuard(dirty && !state.sending, onBack)
    Scaffold(
        topBar = { FamilyTopBar(stringResource(R.string.home_editor_title), subtitle = base.name, onBack = leave) },
        bottomBar = {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton(stringResource(R.string.home_editor_reset), vm::reset, enabled = state.ops.isNotEmpty())
                PrimaryButton(
                    if (state.ops.isEmpty()) stringResource(R.string.editor_no_changes)
                    else stringResource(R.string.editor_send_n, state.ops.size.fa()),
                    vm::send, Modifier.weight(1f),
                    enabled = state.ops.isNotEmpty() && state.violations.isEmpty(), loading = state.sending,
                )
            }
        },
    ) { pad ->
        val draft = state.draft
        val bp = state.base
        if (draft == null || bp == null) {
            LoadingList(Modifier.padding(pad))
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ScopeModeBanner(base.mode(Scope.BLUEPRINT_PROPOSE), base.name, Scope.BLUEPRINT_PROPOSE)
            Text(stringResource(R.string.home_editor_subtitle), style = MaterialTheme.typography.bodyMedium)
            PhoneThumbnail(state.preview ?: bp, homeState(base.senior), 200.dp, Modifier.align(Alignment.CenterHorizontally))
            if (state.ops.isNotEmpty()) Text(stringResource(R.string.home_editor_preview_changed), color = MaterialTheme.colorScheme.primary)
            Choices(R.string.home_editor_layout, Layout.entries, { it == draft.layout }, Labels::layout, vm::setLayout)
            Choices(R.string.home_editor_tiles, HomeEditor.availableTiles(bp), { it in draft.tiles }, Labels::tile, vm::toggleTile)
            Choices(R.string.home_editor_text, HomeDraft.SCALES, { it == draft.typeScale }, Labels::decimal, vm::setScale)
            Choices(R.string.home_editor_theme, ThemeMode.entries, { it == draft.theme }, Labels::theme, vm::setTheme)
            SwitchRow(R.string.home_editor_hold, R.string.home_editor_hold_body, draft.hold, vm::setHold)
            Choices(R.string.home_editor_confirm, ConfirmLevel.entries, { it == draft.confirm }, Labels::confirm, vm::setConfirm)
            Choices(R.string.home_editor_captions, CaptionMode.entries, { it == draft.captions }, Labels::captions, vm::setCaptions)
            SwitchRow(R.string.home_editor_photo_first, R.string.home_editor_photo_first_body, draft.photoFirst, vm::setPhotoFirst)
            SwitchRow(R.string.home_editor_spoken, R.string.home_editor_spoken_body, draft.spokenLabels, vm::setSpokenLabels)
            SwitchRow(R.string.home_editor_voice_first, R.string.home_editor_voice_first_body, draft.voiceFirst, vm::setVoiceFirst)
            SectionHeader(stringResource(R.string.home_editor_sos))
            Text(stringResource(R.string.home_editor_sos_body), style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SecondaryButton(stringResource(R.string.home_editor_less), { vm.setSosCountdown(draft.sosCountdownS - 1) })
                Text("${draft.sosCountdownS.fa()} ${stringResource(R.string.home_editor_seconds)}", style = MaterialTheme.typography.titleMedium)
                SecondaryButton(stringResource(R.string.home_editor_more), { vm.setSosCountdown(draft.sosCountdownS + 1) })
            }
            if (state.summary.isNotEmpty()) {
                SectionHeader(stringResource(R.string.home_editor_changes))
                state.summary.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
            }
            state.violations.forEach { NoticeBanner("${stringResource(R.string.home_editor_violation)} $it", Tone.DANGER) }
            NoteField(state.note, vm::setNote, base.name)
        }
    }
}
