package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/**
 * 服薬一覧画面へのルート。
 */
@Serializable
data class MedsRoute(val seniorId: String)
