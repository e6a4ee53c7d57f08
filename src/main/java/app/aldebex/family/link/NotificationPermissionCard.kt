/*
 * Shows either a card asking for the notification permission or, once it is granted, a
 * confirmation banner. Whether the system prompt was already answered comes from stored settings.
 * That flag decides whether the requester shows the runtime prompt or opens the app's notification
 * settings, and it also picks the button label and body text. After any answer,
 * markNotificationPromptShown records it on the composition's coroutine scope, so the next
 * composition reads the flag as set.
 */
package app.aldebex.family.link

import android.Manifest
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.auth.SosPromise
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.rememberPermissionRequester
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Asks for the notification permission that SOS alerts need. The system is asked once; after an
 * answer the card leads to the app's notification settings instead.
 */
@Composable
fun NotificationPermissionCard(modifier: Modifier = Modifier) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // Keyed on the container so the mapped flow is not rebuilt on every recomposition; the initial
    // false means the first frame treats the prompt as not yet asked.
    val asked by remember(container) { container.settings.settings.map { it.askedNotificationPermission } }
        .collectAsStateWithLifecycle(initialValue = false)
    // Stays null until the session emits, and SosPromise.notificationsOn receives that null as it
    // is.
    val sosTexts by container.session.sosTexts.collectAsStateWithLifecycle(initialValue = null)
    val requester = rememberPermissionRequester(
        Manifest.permission.POST_NOTIFICATIONS,
        settings = AppNotificationSettingsIntent,
        runtime = !asked,
        onAnswer = { scope.launch { markNotificationPromptShown(container) } },
    )
    // The early return means a granted permission shows only the banner and never the card.
    if (requester.granted) {
        NoticeBanner(stringResource(SosPromise.notificationsOn(sosTexts)), Tone.OK, modifier, icon = AldebexIcons.check)
        return
    }
    FamilyCard(
        modifier,
        action = NotificationPermissionRequestHandler(requester),
        actionLabel = stringResource(if (asked) R.string.notif_open_settings else R.string.action_allow),
    ) {
        Text(stringResource(R.string.notif_permission_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(if (asked) R.string.notif_permission_blocked else R.string.notif_permission_body))
    }
}
