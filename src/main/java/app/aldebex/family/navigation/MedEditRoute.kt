package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

/**
 * 服薬計画の編集画面へのルート。`planId` は省略可能（既定値 null）。
 */
@Serializable
data class MedEditRoute(val seniorId: String, val planId: String? = null)
