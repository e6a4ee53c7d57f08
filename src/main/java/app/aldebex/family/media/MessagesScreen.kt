/*
 * Shows one senior's conversation and photo album as two tabs over one MessagesViewModel. The
 * screen collects MessagesUiState and relays the view model's Message events to the shared
 * snackbar. The composer appears only on the history tab: it sends text and photos through the
 * view model, while voice opens another screen through onOpenCompose. The history tab plays voice
 * notes through one VoicePlayer and tracks which message is playing. Both tabs page older items
 * through LoadMoreRow.
 */
package app.aldebex.family.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import app.aldebex.family.ui.EmptyState
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.LoadMoreRow
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.LocalSnackbar
import app.aldebex.model.FamilyMessage
import app.aldebex.model.MessageDirection
import app.aldebex.model.MessageKind
import app.aldebex.network.ApiResult
import kotlinx.coroutines.launch

/**
 * Messages with one senior, newest at the bottom, and the album of photos: write a text, send
 * a photo from the device, record a voice note ([onOpenCompose]) and page back through both.
 */
@Composable
fun MessagesScreen(seniorId: String, onBack: () -> Unit, onOpenCompose: () -> Unit) {
    val container = LocalAppContainer.current
    // The key holds the senior id, so opening another senior gets a new view model instead of
    // reusing one built for the first id.
    val vm: MessagesViewModel = viewModel(
        key = "messages-$seniorId",
        factory = viewModelFactory {
            // createSavedStateHandle gives the view model a SavedStateHandle tied to this entry.
            initializer { MessagesViewModel(seniorId, container.media, container.seniors, createSavedStateHandle()) }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = LocalSnackbar.current
    val context = LocalContext.current
    LaunchedEffect(vm) {
        // Only Message events reach the snackbar; Sent is ignored on this screen.
        vm.events.collect { if (it is MediaEvent.Message) snackbar.showSnackbar(it.text.resolve(context)) }
    }
    val pickPhoto = rememberPhotoPicker(vm::sendPhoto)
    // rememberSaveable keeps the chosen tab across configuration changes; false means history.
    var albumTab by rememberSaveable { mutableStateOf(false) }

    Scaffold(
        topBar = { FamilyTopBar(title = state.senior?.addressAs.orEmpty(), onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            if (!albumTab) Composer(state, vm, onPhoto = pickPhoto, onVoice = onOpenCompose)
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // Index 0 is history and 1 is the album, matching the albumTab flag.
            TabRow(selectedTabIndex = if (albumTab) 1 else 0) {
                Tab(selected = !albumTab, onClick = { albumTab = false }, text = { Text(stringResource(R.string.messages_history)) })
                Tab(selected = albumTab, onClick = { albumTab = true }, text = { Text(stringResource(R.string.messages_album)) })
            }
            if (albumTab) Album(state, vm) else History(state, vm)
        }
    }
}

/** The text field with its send, photo and voice buttons. */
@Composable
private fun Composer(state: MessagesUiState, vm: MessagesViewModel, onPhoto: () -> Unit, onVoice: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The photo button appears only when state.allowed; the voice and text controls always
        // show.
        if (state.allowed) {
            IconButton(onClick = onPhoto, enabled = !state.sending) {
                Icon(AldebexIcons.photo, contentDescription = stringResource(R.string.messages_send_photo))
            }
        }
        IconButton(onClick = onVoice) { Icon(AldebexIcons.mic, contentDescription = stringResource(R.string.voice_title)) }
        OutlinedTextField(
            value = state.text,
            onValueChange = vm::onText,
            placeholder = { Text(stringResource(R.string.messages_text_hint)) },
            modifier = Modifier.weight(1f),
            maxLines = 4,
        )
        // Disabled for blank text such as "  " and while a send is running, so a second tap cannot
        // start another send.
        IconButton(onClick = vm::sendText, enabled = state.text.isNotBlank() && !state.sending) {
            Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = stringResource(R.string.action_send))
        }
    }
}

/**
 * The message list with voice playback, or an empty state once loading has finished with nothing
 * to show.
 */
@Composable
private fun History(state: MessagesUiState, vm: MessagesViewModel) {
    // While loading, an empty list still renders the list rather than the empty state.
    if (!state.loading && state.messages.isEmpty()) {
        EmptyState(AldebexIcons.message, stringResource(R.string.messages_empty_title), stringResource(R.string.messages_empty_body))
        return
    }
    // One player for the whole list; each bubble's tap goes through it.
    val player = remember { VoicePlayer() }
    // A voice message stops playing when the list leaves the screen.
    DisposableEffect(player) { onDispose { player.stop() } }
    // The id of the message now playing, or null; it drives each bubble's play or stop icon.
    var playing by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()
    // The reversed list keeps its place as a message arrives: one the member sent is scrolled to.
    val newest = state.messages.firstOrNull()
    // Runs whenever a different message becomes newest. It scrolls to item 0, the bottom, only for
    // messages the family sent, so an arriving senior message does not pull the view away.
    LaunchedEffect(newest?.id) { if (newest?.direction == MessageDirection.TO_SENIOR) list.animateScrollToItem(0) }
    // Newest first from the cache; the reversed layout puts it at the bottom, older pages above.
    LazyColumn(
        Modifier.fillMaxSize(),
        state = list,
        reverseLayout = true,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(state.messages, key = { it.id }) { m ->
            MessageBubble(m, playing = playing == m.id) {
                // Tapping the playing message stops it. Otherwise the file is fetched, and a
                // missing mediaId or a failed fetch returns without playing anything.
                if (playing == m.id) { player.stop(); playing = null } else scope.launch {
                    val file = (vm.file(m.mediaId ?: return@launch) as? ApiResult.Success)?.value ?: return@launch
                    // playing is set only when play reports success, and the completion callback
                    // clears it again.
                    if (player.play(m.id, file) { playing = null }) playing = m.id
                }
            }
        }
        // Added after the messages, so the reversed layout puts this row at the top, above the
        // oldest message.
        if (state.canLoadMoreMessages) {
            item(key = "more") {
                // The reset key is the message count, which changes each time a page adds
                // messages.
                LoadMoreRow(
                    loading = state.loadingMore,
                    failed = state.loadMoreFailed,
                    onLoadMore = vm::loadMoreMessages,
                    loadLabel = stringResource(R.string.messages_load_older),
                    resetKey = state.messages.size,
                )
            }
        }
    }
}

/** One message: the family's on the trailing side, the senior's on the leading one. */
@Composable
private fun MessageBubble(m: FamilyMessage, playing: Boolean, onPlay: () -> Unit) {
    // A message to the senior is the family's own; it aligns to the end and never shows a sender
    // name.
    val mine = m.direction == MessageDirection.TO_SENIOR
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        // The card takes 80% of the width, and the column's alignment pushes it to one side.
        FamilyCard(Modifier.fillMaxWidth(0.8f), contentPadding = PaddingValues(12.dp)) {
            if (!mine) Text(m.fromName, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            when (m.kind) {
                MessageKind.TEXT -> Text(m.text.orEmpty())
                MessageKind.PHOTO -> {
                    MediaImage(m.mediaId, Modifier.fillMaxWidth().aspectRatio(4f / 3f), stringResource(R.string.messages_album_photo))
                    m.text?.let { Text(it) }
                }
                MessageKind.VOICE -> Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onPlay) {
                        Icon(
                            if (playing) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
                            contentDescription = stringResource(if (playing) R.string.voice_pause else R.string.voice_play),
                        )
                    }
                    // A missing duration is shown as zero.
                    Text(Formats.duration(m.durationMs ?: 0L))
                }
            }
            // For the family's messages, the footer joins the time and a status. The status reads
            // delivered while readAt is null, then heard for voice and seen otherwise. For
            // example, a voice note with readAt set shows "time · heard". The senior's messages
            // show only the time.
            Text(
                listOfNotNull(
                    Formats.clock(m.createdAt),
                    if (!mine) null else when {
                        m.readAt == null -> stringResource(R.string.messages_delivered)
                        m.kind == MessageKind.VOICE -> stringResource(R.string.messages_heard)
                        else -> stringResource(R.string.messages_seen)
                    },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The album as an adaptive grid of photos at least 112dp wide, with a load-more row at the end.
 */
@Composable
private fun Album(state: MessagesUiState, vm: MessagesViewModel) {
    LazyVerticalGrid(
        GridCells.Adaptive(112.dp),
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items(state.album, key = { it.id }) { photo ->
            MediaImage(photo.id, Modifier.size(112.dp), stringResource(R.string.messages_album_photo))
        }
        if (state.canLoadMoreAlbum) {
            // maxLineSpan makes the row fill a whole line, whatever column count the adaptive grid
            // chose; the row is always passed as neither loading nor failed.
            item(key = "more", span = { GridItemSpan(maxLineSpan) }) {
                LoadMoreRow(loading = false, failed = false, onLoadMore = vm::loadMoreAlbum, resetKey = state.album.size)
            }
        }
    }
}
