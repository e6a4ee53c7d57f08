/*
 * Builds the settings screen from the app container taken from a composition local, collecting the
 * stored settings and the session user as lifecycle-aware state. The screen stacks four cards in a
 * lazy column: profile, navigation rows, theme choice and account actions. Navigation is handed
 * back to the caller through callbacks, while the theme, rename and logout work goes to helpers
 * that receive the coroutine scope and the container. Two saveable booleans, renaming and
 * loggingOut, are the only link between the cards and the two dialogs drawn after the Scaffold.
 */
package app.aldebex.family.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.data.settings.FamilySettings
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.ConfirmDialog
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.IconBadge
import app.aldebex.family.ui.ListRow
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.LocalSnackbar

/**
 * Every callback except onChangePassword is required, and onChangePassword defaults to a no-op so
 * callers may leave it out.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onNotifications: () -> Unit,
    onCircles: () -> Unit,
    onPrivacy: () -> Unit,
    onDebug: () -> Unit,
    onChangePassword: () -> Unit = {},
) {
    val c = LocalAppContainer.current
    // Until the flow emits, the screen renders a default FamilySettings(). Collection pauses
    // whenever the lifecycle drops below STARTED.
    val settings = c.settings.settings.collectAsStateWithLifecycle(initialValue = FamilySettings())
    // This is null until the session emits a user. Until then the header shows a placeholder and
    // the rename field starts empty.
    val user = c.session.user.collectAsStateWithLifecycle(initialValue = null)
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current
    val ctx = LocalContext.current

    // Both dialog flags use rememberSaveable, so an open dialog stays open after a configuration
    // change.
    val renaming = rememberSaveable { mutableStateOf(false) }
    val loggingOut = rememberSaveable { mutableStateOf(false) }

    // Refresh the user and the sign-in method once when the screen opens.
    LaunchedEffect(Unit) {
        // With the key Unit, this block runs only on first composition and not on recompositions.
        // The two calls run one after another in the effect's coroutine, which is cancelled if the
        // screen leaves composition.
        c.session.refreshMe()
        c.session.signInMethod()
    }

    Scaffold(
        topBar = { FamilyTopBar(title = stringResource(R.string.action_settings), onBack = onBack) },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The card receives the state holders rather than their values, so it can read the
            // user and set renaming to open the dialog below.
            item { FamilyCard(Modifier.fillMaxWidth()) { FamilyCardContent(renaming, user) } }

            item {
                FamilyCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(6.dp)) {
                    ListRow(stringResource(R.string.settings_notifications), subtitle = stringResource(R.string.settings_notifications_sub), icon = Icons.Rounded.Notifications, onClick = onNotifications)
                    ListRow(stringResource(R.string.settings_circles), subtitle = stringResource(R.string.settings_circles_sub), icon = AldebexIcons.users, onClick = onCircles)
                    ListRow(stringResource(R.string.settings_privacy), subtitle = stringResource(R.string.settings_privacy_sub), icon = AldebexIcons.shield, tone = Tone.OK, onClick = onPrivacy)
                }
            }

            item {
                FamilyCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconBadge(Icons.Rounded.DarkMode, tone = Tone.INFO)
                        Spacer(Modifier.width(12.dp))
                        Text(stringResource(R.string.settings_theme), style = MaterialTheme.typography.titleSmall)
                    }
                    Spacer(Modifier.height(10.dp))
                    // ThemeSegments gets the scope and container so it can write a new choice, and
                    // it reads the current choice from settings.
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) { ThemeSegments(scope, c, settings) }
                }
            }

            item {
                FamilyCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(6.dp)) {
                    // loggingOut is passed as a state holder so a row here can raise the
                    // confirmation dialog.
                    FamilyCardRows(onDebug, onChangePassword, loggingOut, settings)
                }
            }

            // This adds extra space below the last card, on top of the list's 16dp content
            // padding.
            item { Spacer(Modifier.height(10.dp)) }
        }
    }

    // Because the dialogs sit outside the Scaffold, they are drawn over the whole screen while
    // their flag is true.
    if (renaming.value) {
        // This state lives inside the if, so it is dropped when the dialog closes. Each reopening
        // therefore seeds it again from the current displayName, or from an empty string while the
        // user is still null.
        val name = rememberSaveable { mutableStateOf(user.value?.displayName ?: "") }
        // Typing is capped at 40 characters. Save stays disabled until the trimmed name has at
        // least 2 characters, so " a " trims to "a" and is rejected. The trimmed value is written
        // back before confirmRename reads the name state.
        AlertDialog(
            onDismissRequest = { renaming.value = false },
            title = SettingsSingletons.renameTitle,
            text = {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it.take(40) },
                    label = SettingsSingletons.nameLabel,
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    enabled = name.value.trim().length >= 2,
                    onClick = {
                        name.value = name.value.trim()
                        confirmRename(scope, renaming, c, snack, ctx, name)
                    },
                    content = SettingsSingletons.saveLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { renaming.value = false }, content = SettingsSingletons.cancelLabel)
            },
        )
    }

    // Confirming hands the logout to confirmLogout together with the flag, while dismissing only
    // clears the flag.
    if (loggingOut.value) {
        ConfirmDialog(
            title = stringResource(R.string.settings_logout),
            message = stringResource(R.string.settings_logout_body),
            confirmLabel = stringResource(R.string.settings_logout),
            onConfirm = { confirmLogout(scope, loggingOut, c) },
            onDismiss = { loggingOut.value = false },
            destructive = true,
        )
    }
}
