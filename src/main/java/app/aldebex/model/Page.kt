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
