@file:JvmName("AldebexApiKt")

package app.aldebex.network

/** Auto-generated `Idempotency-Key` when the caller didn't pin one. */
internal fun HttpCore.key(k: String?): String = k ?: newIdempotencyKey()

/**
 * Both pairs are always returned, with null values kept as null.
 */
internal fun page(cursor: String?, limit: Int?): List<Pair<String, Any?>> =
    listOf("cursor" to cursor, "limit" to limit)
