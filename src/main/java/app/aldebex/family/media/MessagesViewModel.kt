package app.aldebex.family.media

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.R
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.MediaRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.model.GrantSet
import app.aldebex.model.Scope
import app.aldebex.network.ApiResult
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Messages and Album for one senior. Album send exists only when the link
 * grants it.
 */
class MessagesViewModel(
    internal val seniorId: String,
    private val media: MediaRepository,
    seniors: SeniorsRepository,
    private val saved: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {

    /** Draft text survives rotation. */
    private val text = saved.getStateFlow(TEXT, "")
    private val sending = MutableStateFlow(false)
    private val loading = MutableStateFlow(true)

    /** Paging flags: page loads in flight and inline failures of the next page. */
    private data class Paging(
        val loadingMore: Boolean = false, val failed: Boolean = false,
        val loadingAlbum: Boolean = false, val albumFailed: Boolean = false,
    )
    private val paging = MutableStateFlow(Paging())

    /**
     * Buffered, so one-shot events wait until they are collected, and each reaches only one
     * collector.
     */
    private val _events = Channel<MediaEvent>(Channel.BUFFERED)
    val events: Flow<MediaEvent> = _events.receiveAsFlow()

    private val more = combine(
        media.canLoadMoreMessages(seniorId), media.canLoadMoreAlbum(seniorId), paging,
    ) { pull, pullAlbum, state -> Triple(pull, pullAlbum, state) }

    /**
     * Five flows is the most a typed combine takes, so text, sending and loading are first folded
     * into a Triple, and paging is folded into more. allowed is true while the senior summary is
     * still null, and after that it follows the link's ALBUM_SEND grant. loading holds only during
     * the first load when there are no messages. canLoadMoreAlbum stays false once an album page
     * fails.
     */
    val state: StateFlow<MessagesUiState> = combine(
        seniors.senior(seniorId),
        media.messages(seniorId),
        media.album.map { it[seniorId] ?: emptyList() },
        combine(text, sending, loading) { t, s, l -> Triple(t, s, l) },
        more,
    ) { summary, messages, album, (draft, isSending, isLoading), (pull, pullAlbum, page) ->
        MessagesUiState(
            senior = summary,
            allowed = summary?.let { GrantSet(it.link.grants).isOn(Scope.ALBUM_SEND) } ?: true,
            messages = messages,
            album = album,
            text = draft,
            sending = isSending,
            loading = isLoading && messages.isEmpty(),
            canLoadMoreMessages = pull && !isLoading,
            canLoadMoreAlbum = pullAlbum && !isLoading && !page.albumFailed,
            loadingMore = page.loadingMore,
            loadMoreFailed = page.failed,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, MessagesUiState())

    init {
        viewModelScope.launch {
            media.refreshMessages(seniorId)
            media.refreshAlbum(seniorId)
            // Messages and then album refresh in turn. loading clears only after both finish, and
            // until then both loadMore calls return early.
            loading.value = false
        }
    }

    /**
     * The draft is capped at 500 characters: pasting 600 keeps the first 500.
     */
    fun onText(v: String) = saved.set(TEXT, v.take(500))

    fun loadMoreMessages() {
        if (paging.value.loadingMore || loading.value) return
        paging.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            val result = media.loadMoreMessages(seniorId)
            // failed is not part of canLoadMoreMessages, so messages can be requested again after
            // a failure. A success clears the flag.
            paging.update { it.copy(loadingMore = false, failed = result !is ApiResult.Success) }
        }
    }

    /** Album growth mirrors messages; a failure stays inline so it can never loop. */
    fun loadMoreAlbum() {
        if (paging.value.loadingAlbum || loading.value) return
        paging.update { it.copy(loadingAlbum = true) }
        viewModelScope.launch {
            val result = media.loadMoreAlbum(seniorId)
            paging.update { it.copy(loadingAlbum = false, albumFailed = result !is ApiResult.Success) }
        }
    }

    /**
     * Only a success clears the draft, so text that fails to send stays for a retry. The body that
     * is sent is trimmed, but the stored draft is not.
     */
    fun sendText() {
        val body = text.value.trim()
        if (body.isEmpty() || sending.value) return
        sending.value = true
        viewModelScope.launch {
            val result = media.sendText(seniorId, body)
            if (result is ApiResult.Success) saved.set(TEXT, "")
            else _events.send(MediaEvent.Message(
                Problems.text(result, state.value.senior?.addressAs),
            ))
            sending.value = false
        }
    }

    fun sendPhoto(photo: PreparedPhoto) {
        // sending is shared with sendText, so only one text or photo is in flight at a time.
        if (sending.value) return
        sending.value = true
        viewModelScope.launch {
            val result = media.sendPhoto(seniorId, photo.jpeg, photo.width, photo.height, null)
            val event = when (result) {
                is ApiResult.Success -> MediaEvent.Message(UiText.res(
                    R.string.messages_photo_sent, state.value.senior?.addressAs.orEmpty(),
                ))
                else -> MediaEvent.Message(Problems.text(result, state.value.senior?.addressAs))
            }
            _events.send(event)
            sending.value = false
        }
    }

    suspend fun file(mediaId: String): ApiResult<File> = media.file(mediaId)

    private companion object {
        const val TEXT = "text"
    }
}
