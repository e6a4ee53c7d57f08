package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/**
 * リンク画面へのルート。`scanned` はスキャン済みのコード（無ければ null）。
 */
@Serializable
data class LinkRoute(val scanned: String? = null)
