package app.aldebex.family.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-list "can this feed ask for more" bookkeeping.
 *
 * This records the cursor each list last returned so the UI knows whether to offer load-more,
 * and whether that cursor is the *deep* (older-page) one.
 */
internal class PageCursors {
    private val next = MutableStateFlow<Map<String, String?>>(emptyMap())

    /**
     * Keys that have walked into older pages.
     */
    private val deep: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Whether [key]'s feed has a later page worth asking for. */
    fun canLoadMore(key: String): Flow<Boolean> = next.map { !it.atEnd(key) }.distinctUntilChanged()

    /** Whether [key] still has a later page. */
    fun canLoadMoreNow(key: String): Boolean = !next.value.atEnd(key)

    /**
     * A key mapped to a null cursor has returned its last page. An absent key means no first page
     * was loaded yet, so it is not treated as being at the end.
     */
    private fun Map<String, String?>.atEnd(key: String): Boolean = containsKey(key) && get(key) == null

    /** Whether [key]'s window has been deepened past its first page. */
    fun isDeep(key: String): Boolean = key in deep

    /** Cursor to send for the next page of [key], or null to fetch the first page. */
    fun cursor(key: String): String? = next.value[key]

    /**
     * A fresh first page overwrites the cursor outright.
     *
     * If the window has been deepened, the cursor that reached it is kept instead.
     */
    fun onFirstPage(
        key: String,
        nextCursor: String?,
    ) {
        // Once deep, a first-page reload would rewind the cursor and lose the older-page position,
        // so it is ignored.
        if (key in deep) return
        // A null nextCursor stores an explicit null, which turns canLoadMore false for this key.
        next.update { it + (key to nextCursor) }
    }

    /** A deep page marks the key as deep and advances the cursor past it. */
    fun onOlderPage(
        key: String,
        nextCursor: String?,
    ) {
        deep.add(key)
        next.update { it + (key to nextCursor) }
    }

    /**
     * Drops every cursor for [key], so the next request starts from the top.
     */
    fun reset(key: String) {
        deep.remove(key)
        // Removing the key, rather than storing null, makes it count as not at the end, with a
        // null cursor.
        next.update { it - key }
    }

    /** Resets every window and cursor. */
    fun resetAll() {
        deep.clear()
        // An empty map puts every key back into the not-yet-loaded state.
        next.value = emptyMap()
    }
}
