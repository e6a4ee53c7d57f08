/*
 * Renders the notification settings screen: it reads stored family settings from the app container
 * and writes back changes to the notification preferences. Settings arrive as a flow collected
 * with lifecycle awareness. Each switch toggle copies the current NotificationPrefs with one field
 * changed and saves it from a coroutine. The switches redraw only after the saved value flows back
 * through the settings flow. A resume counter makes the full-screen-intent capability check run
 * again, so returning from system settings refreshes the warning card.
 */
package app.aldebex.family.settings

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.data.settings.FamilySettings
import app.aldebex.family.data.settings.NotificationPrefs
import app.aldebex.family.link.NotificationPermissionCard
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.ListRow
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.SecondaryButton
import app.aldebex.family.ui.SectionHeader
import kotlinx.coroutines.launch

@Composable
fun NotificationSettingsScreen(onBack: () -> Unit) {
    // The container supplies both the settings store and the notifier used below.
    val c = LocalAppContainer.current
    // Until the settings flow emits, a default FamilySettings() is shown, so the switches briefly
    // reflect its default prefs.
    val st by c.settings.settings.collectAsStateWithLifecycle(FamilySettings())
    // This scope is tied to the composition, so saves launched from it are cancelled if the screen
    // leaves composition before they finish.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Bumped on every resume so the full-screen check below runs again.
    var tick by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { tick++ }
    // Keyed on tick, so canUseFullScreen is not called on every recomposition, only when tick
    // changes. A resume after the user changes the permission in system settings therefore yields
    // a fresh value.
    val fullScreen = remember(tick) { c.notifier.canUseFullScreen() }

    // Reads st.notify when a toggle fires, not when the lambda was built, then saves the whole
    // transformed prefs object; the returned Job is ignored.
    fun update(block: (NotificationPrefs) -> NotificationPrefs) =
        scope.launch { c.settings.setNotifications(block(st.notify)) }
    val n = st.notify
    Scaffold(topBar = {
        FamilyTopBar(stringResource(R.string.settings_notifications), onBack = onBack)
    }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            NotificationPermissionCard()
            // Below API 34 this condition is false, so the else banner shows whatever
            // canUseFullScreen returned.
            if (!fullScreen && Build.VERSION.SDK_INT >= 34) {
                FamilyCard(Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.settings_fullscreen_title), style = MaterialTheme.typography.titleSmall)
                    Text(stringResource(R.string.settings_fullscreen_body), style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    // Opens the system page for this app's full-screen intent permission,
                    // addressed by a package URI built from the app's own package name.
                    SecondaryButton(
                        stringResource(R.string.action_open_settings),
                        onClick = {
                            context.startActivity(
                                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                                    .setData(Uri.fromParts("package", context.packageName, null)),
                            )
                        },
                    )
                }
            } else {
                NoticeBanner(stringResource(R.string.settings_fullscreen_ok), Tone.OK, icon = Icons.Rounded.CheckCircle)
            }

            SectionHeader(stringResource(R.string.settings_which))
            FamilyCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(6.dp)) {
                // The SOS row has a fixed, disabled switch with no callback; it is not backed by
                // any NotificationPrefs field.
                ListRow(stringResource(R.string.channel_sos), subtitle = stringResource(R.string.settings_sos_always), icon = AldebexIcons.sos, tone = Tone.DANGER, trailing = {
                    Switch(checked = true, onCheckedChange = null, enabled = false)
                })
                // Each switch below shows one field of n and saves a copy with only that field
                // replaced. For example, turning meds off stores n.copy(meds = false) with zones,
                // device, mood and family unchanged.
                ListRow(stringResource(R.string.settings_n_zones), subtitle = stringResource(R.string.zones_alerts_body), icon = AldebexIcons.location, trailing = {
                    Switch(n.zones, { v -> update { it.copy(zones = v) } })
                })
                ListRow(stringResource(R.string.settings_n_meds), subtitle = stringResource(R.string.settings_n_meds_sub), icon = AldebexIcons.pill, tone = Tone.WAIT, trailing = {
                    Switch(n.meds, { v -> update { it.copy(meds = v) } })
                })
                ListRow(stringResource(R.string.settings_n_device), subtitle = stringResource(R.string.settings_n_device_sub), icon = Icons.Rounded.Info, trailing = {
                    Switch(n.device, { v -> update { it.copy(device = v) } })
                })
                ListRow(stringResource(R.string.settings_n_mood), subtitle = stringResource(R.string.settings_n_mood_sub), icon = AldebexIcons.heart, tone = Tone.OK, trailing = {
                    Switch(n.mood, { v -> update { it.copy(mood = v) } })
                })
                ListRow(stringResource(R.string.settings_n_family), subtitle = stringResource(R.string.settings_n_family_sub), icon = AldebexIcons.users, trailing = {
                    Switch(n.family, { v -> update { it.copy(family = v) } })
                })
            }

            NoticeBanner(stringResource(R.string.settings_calm_note), Tone.INFO)
            // Opens the system notification settings for this app, naming the package through
            // EXTRA_APP_PACKAGE instead of a data URI.
            TextButton(onClick = {
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                )
            }) { Text(stringResource(R.string.action_open_settings)) }
        }
    }
}
