/*
 * Keeps two paged feeds per senior: chat messages stored in FamilyCache and an album held in a
 * StateFlow map, each tracked by its own PageCursors. Refresh calls fetch the newest page, and
 * load-more calls continue from the stored cursor. Media bytes live as files under cacheDir/media:
 * file() downloads missing ones under a per-id mutex, and upload() writes the sent bytes there so
 * the sender need not fetch them again. The send paths upload first, then post a message with a
 * fresh clientId and upsert the reply into the cache. clear() wipes the files, the album and both
 * cursor sets.
 */
package app.aldebex.family.data.repo

import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.cache.FamilyCache
import app.aldebex.model.FamilyMessage
import app.aldebex.model.MediaKind
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaPurpose
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.MessageKind
import app.aldebex.model.Page
import app.aldebex.model.SendMessageRequest
import app.aldebex.network.ApiResult

import java.io.File
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 家族アルバムと音声ノート。メディアバイトはメモリに保持せずディスクに保存する。
 */
class MediaRepository(
    private val backend: FamilyBackend,
    private val cache: FamilyCache,
    private val cacheDir: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Mutexes are keyed by media id and created on first use, so concurrent file() calls for one
     * id run one at a time and only the first downloads.
     */
    private val locks = HashMap<String, Mutex>()

    /** シニアごとの共有アルバム（最新順）。 */
    private val _album = MutableStateFlow<Map<String, List<MediaMeta>>>(emptyMap())
    /**
     * Maps each seniorId to its album list, which mergeAlbum sorts newest first.
     */
    val album: StateFlow<Map<String, List<MediaMeta>>> = _album.asStateFlow()

    /** チャット本文は [FamilyCache] から読む。 */
    fun messages(seniorId: String): Flow<List<FamilyMessage>> = cache.messages(seniorId)
    /**
     * Both flows stay true until a page comes back with a null next cursor, including before any
     * page has loaded.
     */
    fun canLoadMoreMessages(seniorId: String): Flow<Boolean> = messagePages.canLoadMore(seniorId)
    fun canLoadMoreAlbum(seniorId: String): Flow<Boolean> = albumPages.canLoadMore(seniorId)

    private val messagePages = PageCursors()
    private val albumPages = PageCursors()

    /** 最新ページを取得してキャッシュに反映する。 */
    suspend fun refreshMessages(seniorId: String): ApiResult<Page<FamilyMessage>> =
        backend.messages(seniorId, limit = PAGE).also { result ->
            if (result is ApiResult.Success) {
                // Once older pages have been loaded, replaceMessages would drop them, so a deep
                // feed merges the new page with upsert instead.
                val page = result.value
                // ページをまたいで追記済みなら置換で古い行を落とさない。初回は置換。
                if (messagePages.isDeep(seniorId)) cache.upsertMessages(page.items)
                else cache.replaceMessages(seniorId, page.items)
                // For a deep feed onFirstPage keeps the stored cursor, so the next load-more
                // resumes from the deepest page rather than from page two.
                messagePages.onFirstPage(seniorId, page.nextCursor)
            }
        }

    /** より古いメッセージを末尾へ追記する。 */
    suspend fun loadMoreMessages(seniorId: String): ApiResult<Page<FamilyMessage>> {
        // After a page with a null nextCursor this returns an empty success page without calling
        // the backend.
        if (!messagePages.canLoadMoreNow(seniorId)) return ApiResult.Success(Page(emptyList()))
        // A missing cursor means no first page has loaded yet, so the first load-more acts as a
        // refresh.
        val until = messagePages.cursor(seniorId) ?: return refreshMessages(seniorId)
        return backend.messages(seniorId, cursor = until, limit = PAGE).also { result ->
            if (result is ApiResult.Success) {
                val page = result.value
                cache.upsertMessages(page.items)
                messagePages.onOlderPage(seniorId, page.nextCursor)
            }
        }
    }

    private fun mergeAlbum(seniorId: String, items: List<MediaMeta>, keep: Boolean) {
        _album.update { all ->
            val prev = all[seniorId].orEmpty()
            // New items come first, so distinctBy keeps the fresh copy of a repeated id; for
            // example, prev [B, A] with items [A', C] gives [A', C, B] before sorting.
            val merged = if (keep) (items + prev).distinctBy { it.id } else items
            all + (seniorId to merged.sortedByDescending { it.createdAt })
        }
    }

    suspend fun refreshAlbum(seniorId: String): ApiResult<Page<MediaMeta>> =
        backend.media(seniorId, MediaPurpose.ALBUM, limit = PAGE).also { result ->
            if (result is ApiResult.Success) {
                // The same rule applies as for messages: a deep album keeps its older items, and a
                // shallow one is replaced.
                mergeAlbum(seniorId, result.value.items, keep = albumPages.isDeep(seniorId))
                albumPages.onFirstPage(seniorId, result.value.nextCursor)
            }
        }

    suspend fun loadMoreAlbum(seniorId: String): ApiResult<Page<MediaMeta>> {
        if (!albumPages.canLoadMoreNow(seniorId)) return ApiResult.Success(Page(emptyList()))
        val until = albumPages.cursor(seniorId) ?: return refreshAlbum(seniorId)
        return backend.media(seniorId, MediaPurpose.ALBUM, cursor = until, limit = PAGE).also { result ->
            if (result is ApiResult.Success) {
                mergeAlbum(seniorId, result.value.items, keep = true)
                albumPages.onOlderPage(seniorId, result.value.nextCursor)
            }
        }
    }

    /** 受信したメッセージをキャッシュに反映する（冪等）。 */
    suspend fun apply(message: FamilyMessage) {
        cache.upsertMessage(message)
    }

    // ── メディアバイト（ディスクキャッシュ） ──

    private fun mediaDir(): File = File(cacheDir, "media").apply { mkdirs() }

    /** [mediaId] のバイトをディスク上のファイルとして取得する（未取得ならダウンロード）。 */
    suspend fun file(mediaId: String): ApiResult<File> {
        // The HashMap lookup is guarded by synchronized because callers may run on different
        // threads.
        val lock = synchronized(locks) { locks.getOrPut(mediaId) { Mutex() } }
        return lock.withLock {
            // Only letters, digits, '_' and '-' remain in the file name, so an id cannot form a
            // path separator; prime uses the same filter and writes to the same path.
            val file = File(mediaDir(), mediaId.filter { it.isLetterOrDigit() || it == '_' || it == '-' })
            // A zero-length file does not count as cached and is downloaded again.
            if (file.exists() && file.length() > 0) return@withLock ApiResult.Success(file)
            when (val downloaded = backend.download(mediaId)) {
                is ApiResult.Success -> withContext(io) {
                    // 一時ファイルに書いてからリネームする。
                    val tmp = File(file.path + ".part")
                    // The bytes go to a ".part" file that is then renamed, so the exists check
                    // above never sees a partly written file.
                    tmp.writeBytes(downloaded.value)
                    tmp.renameTo(file)
                    ApiResult.Success(file)
                }
                is ApiResult.Failure -> downloaded
                is ApiResult.NetworkError -> downloaded
            }
        }
    }

    /**
     * Errors are caught into the Result rather than thrown, so upload's outcome does not depend on
     * this disk write.
     */
    private suspend fun prime(mediaId: String, bytes: ByteArray): Result<Unit> = withContext(io) {
        runCatching {
            File(mediaDir(), mediaId.filter { it.isLetterOrDigit() || it == '_' || it == '-' })
                .writeBytes(bytes)
        }
    }

    // ── アップロード ──

    /**
     * メディアをアップロードし、送信/追加に使うメタを返す。送信者自身の再取得を避けるため
     * バイトをディスクにも記録しておく。
     */
    suspend fun upload(
        seniorId: String,
        kind: MediaKind,
        purpose: MediaPurpose,
        mimeType: String,
        bytes: ByteArray,
        widthPx: Int? = null,
        heightPx: Int? = null,
        durationMs: Long? = null,
    ): ApiResult<MediaMeta> {
        // The extension only shapes the file name sent with the upload, and unlisted MIME types
        // get "bin".
        val ext = when (mimeType) {
            "image/jpeg" -> "jpg"; "image/webp" -> "webp"; "image/png" -> "png"
            "audio/aac" -> "aac"; "audio/mp4" -> "m4a"; else -> "bin"
        }
        val meta = MediaUploadMeta(
            kind = kind,
            purpose = purpose,
            mimeType = mimeType,
            seniorId = seniorId,
            widthPx = widthPx,
            heightPx = heightPx,
            durationMs = durationMs,
        )
        // Bytes are stored only after success, under the id the backend assigned.
        return backend.upload(meta, bytes, "upload.$ext").also { result ->
            if (result is ApiResult.Success) prime(result.value.id, bytes)
        }
    }

    /** 写真をアルバムにアップロードし、写真メッセージとして送信する。 */
    suspend fun sendPhoto(
        seniorId: String, jpeg: ByteArray, width: Int, height: Int, caption: String?,
    ): ApiResult<FamilyMessage> {
        // If the upload fails, its failure is re-typed and returned, and no message is sent.
        val meta = when (val up = upload(seniorId, MediaKind.PHOTO, MediaPurpose.ALBUM, "image/jpeg", jpeg, width, height)) {
            is ApiResult.Success -> up.value
            else -> return up.asFailure()
        }
        // A caption that is blank after trimming is sent as null.
        val result = send(seniorId, SendMessageRequest(
            kind = MessageKind.PHOTO, text = caption?.trim()?.takeIf { it.isNotEmpty() },
            mediaId = meta.id, clientId = UUID.randomUUID().toString(),
        ))
        // Only after a successful send is the meta put at the head of the album, with no re-sort
        // or dedupe.
        if (result is ApiResult.Success) _album.update { all -> all + (seniorId to listOf(meta) + all[seniorId].orEmpty()) }
        return result
    }

    /** 音声ノートをアップロードし、ボイスノートメッセージとして送信する。 */
    suspend fun sendVoice(
        seniorId: String, audio: ByteArray, mimeType: String, durationMs: Long,
    ): ApiResult<FamilyMessage> {
        // Voice notes use VOICE_NOTE and are never added to the album map.
        val meta = when (val up = upload(seniorId, MediaKind.VOICE, MediaPurpose.VOICE_NOTE, mimeType, audio, durationMs = durationMs)) {
            is ApiResult.Success -> up.value
            else -> return up.asFailure()
        }
        return send(seniorId, SendMessageRequest(
            kind = MessageKind.VOICE, mediaId = meta.id,
            durationMs = durationMs, clientId = UUID.randomUUID().toString(),
        ))
    }

    /** テキストメッセージを送信する。 */
    suspend fun sendText(seniorId: String, text: String): ApiResult<FamilyMessage> =
        send(seniorId, SendMessageRequest(
            kind = MessageKind.TEXT, text = text.trim().take(500),
            clientId = UUID.randomUUID().toString(),
        ))

    /**
     * Upserting the returned message makes it appear in messages() without a refresh.
     */
    private suspend fun send(seniorId: String, request: SendMessageRequest): ApiResult<FamilyMessage> =
        backend.sendMessage(seniorId, request).also { result ->
            if (result is ApiResult.Success) cache.upsertMessage(result.value)
        }

    /** すべてのキャッシュ済みメディア、アルバムとページ位置の状態を消す。 */
    suspend fun clear() {
        // Chat rows in FamilyCache stay, but after resetAll the next refresh replaces them because
        // the feed is no longer deep.
        withContext(io) {
            mediaDir().deleteRecursively()
            _album.value = emptyMap()
            messagePages.resetAll()
            albumPages.resetAll()
        }
    }

    companion object {
        /**
         * Page size is shared by the message and album requests.
         */
        const val PAGE = 50
    }
}
