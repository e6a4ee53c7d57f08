/*
 * Defines the fixed set of one-off requests the dashboard screen sends out, each case carrying
 * only what is needed to act on it: a phone number, a senior id, or text as UiText.
 */
package app.aldebex.family.home

import app.aldebex.family.core.UiText

/** ダッシュボード画面から出すイベント。 */
sealed interface DashboardEvent {
    /**
     * Holds the raw phone string to dial, with no senior id or name, unlike AskPhone.
     */
    data class Dial(
        val phone: String,
    ) : DashboardEvent

    data class Message(
        val text: UiText,
    ) : DashboardEvent

    /** 写真を開く。 */
    data class OpenPhoto(
        val seniorId: String,
    ) : DashboardEvent

    /** 声を開く。 */
    data class OpenVoice(
        val seniorId: String,
    ) : DashboardEvent

    /** 地図を開く。 */
    data class OpenMap(
        val seniorId: String,
    ) : DashboardEvent

    /** 電話をかける前に確認する。 */
    data class AskPhone(
        val seniorId: String,
        val name: String,
    ) : DashboardEvent

    /** 説明を出す。 */
    data class Explain(
        val text: UiText,
    ) : DashboardEvent
}
