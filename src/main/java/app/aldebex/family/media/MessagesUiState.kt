/*
 * Holds everything the messages and album screen shows: the senior, the message and media lists,
 * the draft text, and flags for sending, loading and paging in earlier items.
 */
package app.aldebex.family.media

import app.aldebex.model.FamilyMessage
import app.aldebex.model.MediaMeta
import app.aldebex.model.SeniorSummary

/**
 * With all defaults, a new state is loading, with empty lists, no draft text, and no earlier pages
 * to fetch.
 */
data class MessagesUiState(
    val senior: SeniorSummary? = null,
    val allowed: Boolean = true,
    val messages: List<FamilyMessage> = emptyList(),
    val album: List<MediaMeta> = emptyList(),
    val text: String = "",
    val sending: Boolean = false,
    val loading: Boolean = true,
    val canLoadMoreMessages: Boolean = false,
    val canLoadMoreAlbum: Boolean = false,
    val loadingMore: Boolean = false,
    // The last attempt to load earlier items failed.
    val loadMoreFailed: Boolean = false,
)
