/*
 * Turns an incoming Intent into a DeepLink. A VIEW intent gives a LINK entry only if
 * LinkCodes.fromLink returns a code; any other intent needs the "open" extra.
 */
package app.aldebex.family.navigation

import android.content.Intent
import app.aldebex.family.core.LinkCodes

/**
 * 開く画面の指定。
 *
 * VIEW のリンク、または Intent の extra（"open" と "seniorId"）から読み取る。
 */
data class DeepLink(val open: String, val seniorId: String? = null, val code: String? = null) {
    companion object {
        const val TIMELINE = "timeline"

        /** アプリリンク。 */
        const val LINK = "link"

        fun from(intent: Intent?): DeepLink? =
            if (intent?.action == Intent.ACTION_VIEW) {
                LinkCodes.fromLink(intent.dataString)?.let { DeepLink(LINK, code = it) }
            } else {
                // A null intent or a missing "open" extra yields null, and seniorId stays null
                // when that extra is absent.
                intent?.getStringExtra("open")?.let {
                    DeepLink(it, seniorId = intent.getStringExtra("seniorId"))
                }
            }
    }
}
