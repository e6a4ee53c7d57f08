package app.aldebex.model

import kotlinx.serialization.Serializable

// 分页与列表通用包络。

/**
 * 一页条目 + 下一页游标。
 */
@Serializable
data class Page<T>(
    val items: List<T>,
    val nextCursor: String? = null,
)

/** Offset paging: the cursor is the start index, the page size defaults to 50 and is kept within 1..200. */
fun <T> offsetPage(all: List<T>, cursor: String?, limit: Int?): Page<T> {
    // A cursor that is not a number starts from the beginning.
    val from = cursor?.toIntOrNull() ?: 0
    val size = (limit ?: 50).coerceIn(1, 200)
    val items = all.drop(from).take(size)
    // With 120 items, size 50 and cursor "50", this returns items 50..99 and next "100".
    // Cursor "100" returns 20 items and no next cursor.
    val next = (from + size).takeIf { it < all.size }?.toString()
    return Page(items, next)
}
