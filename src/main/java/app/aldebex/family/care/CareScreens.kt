/*
 * Maps edit modes and proposal statuses to a localized message, a Tone and sometimes an icon,
 * shown as banners and pills, and offers a note field that shortens what is typed. Each composable
 * is stateless and renders from its arguments alone. The composition local gives `false` unless a
 * provider higher in the tree supplies another value.
 */
package app.aldebex.family.care

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.core.Problems
import app.aldebex.family.core.asString
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.TonePill
import app.aldebex.model.EditMode
import app.aldebex.model.ProposalStatus
import app.aldebex.model.Scope

/**
 * Whether the senior SOS button is shown. Defaults to `false`.
 */
val LocalSeniorSosButton = compositionLocalOf { false }

@Composable
fun ScopeModeBanner(mode: EditMode, name: String, scope: Scope, modifier: Modifier = Modifier) {
    // The scope label is resolved for every mode, but only the OFF message uses it. For example,
    // OFF formats mode_off_banner with both the name and this label.
    val scopeName = Problems.scopeLabel(scope).asString()
    when (mode) {
        EditMode.AUTO -> NoticeBanner(stringResource(app.aldebex.family.R.string.mode_auto_banner, name), Tone.OK, modifier, icon = AldebexIcons.check)
        EditMode.ASK -> NoticeBanner(stringResource(app.aldebex.family.R.string.mode_ask_banner, name), Tone.WAIT, modifier, icon = AldebexIcons.clock)
        EditMode.OFF -> NoticeBanner(stringResource(app.aldebex.family.R.string.mode_off_banner, name, scopeName), Tone.NEUTRAL, modifier, icon = AldebexIcons.shield)
    }
}

/**
 * Uses the same mode-to-tone mapping as ScopeModeBanner, but shows no icon and no name.
 */
@Composable
fun ModePill(mode: EditMode) {
    when (mode) {
        EditMode.AUTO -> TonePill(stringResource(app.aldebex.family.R.string.edit_mode_auto), Tone.OK)
        EditMode.ASK -> TonePill(stringResource(app.aldebex.family.R.string.edit_mode_ask), Tone.WAIT)
        EditMode.OFF -> TonePill(stringResource(app.aldebex.family.R.string.edit_mode_off), Tone.NEUTRAL)
    }
}

/**
 * Only PENDING and APPLIED get a clock or check icon and a non-neutral tone; every other status is
 * NEUTRAL without an icon.
 */
@Composable
fun ProposalStatusPill(status: ProposalStatus, closedByConsent: Boolean = false) {
    when (status) {
        ProposalStatus.PENDING -> TonePill(stringResource(app.aldebex.family.R.string.proposal_pending), Tone.WAIT, icon = AldebexIcons.clock)
        ProposalStatus.APPLIED -> TonePill(stringResource(app.aldebex.family.R.string.proposal_applied), Tone.OK, icon = AldebexIcons.check)
        ProposalStatus.REJECTED -> TonePill(stringResource(app.aldebex.family.R.string.proposal_rejected), Tone.NEUTRAL)
        ProposalStatus.FAILED -> TonePill(stringResource(app.aldebex.family.R.string.proposal_failed), Tone.NEUTRAL)
        ProposalStatus.EXPIRED -> TonePill(stringResource(app.aldebex.family.R.string.proposal_expired), Tone.NEUTRAL)
        // A cancelled proposal closed by consent gets its own label; the tone stays NEUTRAL.
        ProposalStatus.CANCELLED -> TonePill(
            stringResource(
                if (closedByConsent) app.aldebex.family.R.string.proposal_closed_pill
                else app.aldebex.family.R.string.proposal_cancelled_pill,
            ),
            Tone.NEUTRAL,
        )
    }
}

/**
 * The field is controlled: it shows only the caller's value. Each edit is cut with
 * take(FormState.NOTE_MAX) before onValue, so pasted text over the limit keeps its first NOTE_MAX
 * characters rather than being refused.
 */
@Composable
fun NoteField(value: String, onValue: (String) -> Unit, name: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        // Notes are capped at 140 characters.
        onValueChange = { onValue(it.take(FormState.NOTE_MAX)) },
        modifier = modifier.fillMaxWidth(),
        label = { Text(stringResource(app.aldebex.family.R.string.proposal_note_label, name)) },
        minLines = 2,
        shape = MaterialTheme.shapes.large,
    )
}
