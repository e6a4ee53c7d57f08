/*
 * Exposes the Intent builder appNotificationSettings as a shared (Context) -> Intent function
 * value.
 */
package app.aldebex.family.link

import android.content.Context
import android.content.Intent

import app.aldebex.family.ui.appNotificationSettings

object AppNotificationSettingsIntent : (Context) -> Intent {
    override fun invoke(context: Context) =
        appNotificationSettings(context)
}
