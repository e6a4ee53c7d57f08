/*
 * Screen for asking a senior's phone for a photo and following each ask. PhotoCheckInViewModel
 * holds the current ask, the history with its paging, and the time used for deadlines, state.now.
 * The screen uses the view model's static helpers to decide whether an ask is still open and which
 * stage each ask is at. While an ask is open, the request button is disabled and withdrawal is
 * offered. Each card turns its stage into text through stepText and shows the answered photo
 * through PhotoOf.
 */
package app.aldebex.family.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.core.resolve
import app.aldebex.family.data.repo.CommandsRepository
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.Eyebrow
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.LoadMoreRow
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.LocalSnackbar
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.PrimaryButton
import app.aldebex.model.Command
import app.aldebex.model.CommandResult
import app.aldebex.model.CommandState

/**
 * Ask the senior for a photo of the moment: the request goes to their phone, they agree and take
 * it, or decline. With [requestNow] the ask goes out on opening. Earlier asks are listed below.
 */
@Composable
fun PhotoCheckInScreen(
    seniorId: String,
    requestNow: Boolean,
    onBack: () -> Unit,
    onOpenVoice: () -> Unit,
    onOpenMessages: () -> Unit,
) {
    val container = LocalAppContainer.current
    // Keyed per senior. The factory runs only when no view model exists under this key, so
    // requestNow counts only on that first creation.
    val vm: PhotoCheckInViewModel = viewModel(
        key = "photo-$seniorId",
        factory = viewModelFactory {
            initializer {
                PhotoCheckInViewModel(
                    seniorId, container.commands, container.seniors, container.clock, requestNow,
                    saved = createSavedStateHandle(),
                )
            }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = LocalSnackbar.current
    val context = LocalContext.current
    LaunchedEffect(vm) {
        // Only Message events are shown; Sent is ignored here.
        vm.events.collect { if (it is MediaEvent.Message) snackbar.showSnackbar(it.text.resolve(context)) }
    }
    val current = state.current
    // Openness is judged against state.now, so it follows the view model's time as that updates.
    val open = PhotoCheckInViewModel.isOpen(current, state.now)

    Scaffold(
        topBar = { FamilyTopBar(stringResource(R.string.photo_intro_title), state.senior?.addressAs, onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                NoticeBanner(
                    text = stringResource(R.string.photo_intro_body),
                    headline = stringResource(R.string.photo_with_consent),
                    icon = AldebexIcons.photo,
                )
            }
            // The current card appears only when there is a latest ask.
            if (current != null) item { CurrentRequest(current, state.now) }
            item {
                if (open) {
                    // A disabled button with a no-op click shows the waiting status; the withdraw
                    // button under it calls vm.cancel.
                    PrimaryButton(stringResource(R.string.photo_waiting_button), onClick = {}, enabled = false)
                    TextButton(onClick = vm::cancel) { Text(stringResource(R.string.photo_withdraw)) }
                } else {
                    // Disabled while a request is in flight, so a double tap sends one ask.
                    PrimaryButton(stringResource(R.string.photo_request), onClick = vm::request, enabled = !state.requesting)
                }
                Text(
                    stringResource(R.string.photo_camera_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onOpenVoice) { Text(stringResource(R.string.photo_reply_voice)) }
                    OutlinedButton(onClick = onOpenMessages) { Text(stringResource(R.string.photo_send_photo)) }
                }
            }
            // The history heading appears only when there is history to head.
            if (state.history.isNotEmpty()) item { Eyebrow(stringResource(R.string.photo_history)) }
            items(state.history, key = { it.id }) { HistoryRow(it, state.now) }
            // Shown only while the view model reports more pages; the reset key is the history
            // size, which changes as pages arrive.
            if (state.canLoadMore) {
                item(key = "more") {
                    LoadMoreRow(
                        loading = state.loadingMore,
                        failed = state.loadMoreFailed,
                        onLoadMore = vm::loadMore,
                        resetKey = state.history.size,
                    )
                }
            }
        }
    }
}

/** Where the latest ask stands, with the photo once it arrived. */
@Composable
private fun CurrentRequest(c: Command, now: Long) {
    // The stage comes from the command and now, so it can differ from c.state once a deadline has
    // decided it.
    val stage = PhotoCheckInViewModel.stage(c, now)
    FamilyCard(Modifier.fillMaxWidth()) {
        Text(stringResource(stepText(c, stage)), style = MaterialTheme.typography.titleMedium)
        // The current card is dated by its last update, while history rows use the creation time.
        Text(Formats.dayAndClock(c.updatedAt, now), style = MaterialTheme.typography.bodySmall)
        // The senior's reason is shown only for a declined stage.
        c.reason?.takeIf { stage == CommandState.DECLINED }?.let { Text(it) }
        PhotoOf(c)
    }
}

@Composable
private fun HistoryRow(c: Command, now: Long) {
    FamilyCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(12.dp)) {
        val stage = PhotoCheckInViewModel.stage(c, now)
        // A declined ask in history uses its own string instead of its step text.
        Text(
            stringResource(if (stage == CommandState.DECLINED) R.string.photo_history_declined else stepText(c, stage)),
            style = MaterialTheme.typography.titleSmall,
        )
        // Joins the creation time, the sent-by label and the issuer's name, for example "day time
        // · label · name".
        Text(
            listOf(Formats.dayAndClock(c.createdAt, now), stringResource(R.string.photo_sent_by), c.issuedByName).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        PhotoOf(c)
    }
}

/** The answered photo; a completed ask whose photo is no longer held says so. */
@Composable
private fun PhotoOf(c: Command) {
    // Checks the stored state rather than the computed stage, so only an ask the phone completed
    // shows a photo.
    if (c.state != CommandState.COMPLETED) return
    // A result that is not a Photo gives null here and leads to the gone banner, just like a Photo
    // without a media id.
    val mediaId = (c.result as? CommandResult.Photo)?.mediaId
    if (mediaId == null) {
        NoticeBanner(stringResource(R.string.photo_gone), Tone.INFO)
    } else {
        Text(stringResource(R.string.photo_from), style = MaterialTheme.typography.labelMedium)
        MediaImage(mediaId, Modifier.fillMaxWidth().aspectRatio(4f / 3f), stringResource(R.string.messages_album_photo))
    }
}

/** The step of an ask at its [stage], as the senior's phone reported it or as its deadline decided. */
private fun stepText(c: Command, stage: CommandState): Int = when (stage) {
    CommandState.PENDING -> R.string.photo_step_sent
    CommandState.DELIVERED -> R.string.photo_step_delivered
    CommandState.AWAITING_SENIOR -> R.string.photo_step_asked
    CommandState.COMPLETED -> R.string.photo_step_arrived
    CommandState.DECLINED -> R.string.photo_step_declined
    // A cancelled ask is told apart by CommandsRepository.closedByConsent, which picks between a
    // consent-closed message and a plain cancellation.
    CommandState.CANCELLED ->
        if (CommandsRepository.closedByConsent(c)) R.string.photo_step_closed_by_consent else R.string.photo_step_cancelled
    // A failed ask and an expired ask both read as no answer.
    CommandState.FAILED, CommandState.EXPIRED -> R.string.photo_step_no_answer
}
