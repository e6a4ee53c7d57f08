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
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.family.BuildConfig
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
import kotlinx.coroutines.launch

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
    // Until the stored settings arrive, the screen renders a default FamilySettings(). For that
    // first frame the theme selection reflects the defaults.
    val settings by c.settings.settings.collectAsStateWithLifecycle(initialValue = app.aldebex.family.data.settings.FamilySettings())
    // This is null until the session emits a user. Until then the header shows an empty name and
    // the rename field starts empty.
    val user by c.session.user.collectAsStateWithLifecycle(initialValue = null)
    val scope = rememberCoroutineScope()
    val snack = LocalSnackbar.current
    val ctx = LocalContext.current

    // Saveable state, so an open rename or logout dialog is shown again after the activity is
    // recreated, for example on rotation.
    var renaming by rememberSaveable { mutableStateOf(false) }
    var loggingOut by rememberSaveable { mutableStateOf(false) }

    // Refresh the user and the sign-in method once when the screen opens.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs each time this screen enters composition and is cancelled if
        // it leaves first. The two calls are sequential, so signInMethod() waits for refreshMe()
        // to finish.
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
            item {
                FamilyCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            user?.displayName.orEmpty(),
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = { renaming = true }) { Text(stringResource(R.string.change_name)) }
                    }
                }
            }

            item {
                FamilyCard(Modifier.fillMaxWidth(), padding = PaddingValues(6.dp)) {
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
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        // itemShape(index, 3) has to agree with the three buttons in this row.
                        // Index 0 and 2 get the rounded outer corners, and index 1 gets square
                        // ones.
                        SegmentedButton(
                            selected = settings.theme == FamilySettings.THEME_SYSTEM,
                            onClick = { scope.launch { c.settings.setTheme(FamilySettings.THEME_SYSTEM) } },
                            shape = SegmentedButtonDefaults.itemShape(0, 3),
                        ) { Text(stringResource(R.string.settings_theme_system)) }
                        SegmentedButton(
                            selected = settings.theme == FamilySettings.THEME_LIGHT,
                            onClick = { scope.launch { c.settings.setTheme(FamilySettings.THEME_LIGHT) } },
                            shape = SegmentedButtonDefaults.itemShape(1, 3),
                        ) { Text(stringResource(R.string.settings_theme_light)) }
                        SegmentedButton(
                            selected = settings.theme == FamilySettings.THEME_DARK,
                            onClick = { scope.launch { c.settings.setTheme(FamilySettings.THEME_DARK) } },
                            shape = SegmentedButtonDefaults.itemShape(2, 3),
                        ) { Text(stringResource(R.string.settings_theme_dark)) }
                    }
                }
            }

            item {
                FamilyCard(Modifier.fillMaxWidth(), padding = PaddingValues(6.dp)) {
                    ListRow(stringResource(R.string.settings_debug), subtitle = stringResource(R.string.settings_debug_sub), icon = AldebexIcons.bug, onClick = onDebug)
                    ListRow(
                        stringResource(R.string.settings_change_password),
                        subtitle = stringResource(R.string.settings_change_password_sub),
                        icon = AldebexIcons.eye,
                        onClick = onChangePassword,
                    )
                    ListRow(
                        stringResource(R.string.settings_logout),
                        subtitle = stringResource(R.string.settings_logout_sub),
                        icon = AldebexIcons.logout,
                        leadingTone = Tone.CRITICAL,
                        displayOnly = true,
                        onClick = { loggingOut = true },
                    )
                    // The build version.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // The string resource must accept two arguments, the version name followed
                        // by the version code.
                        Text(
                            stringResource(R.string.settings_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
                            style = MaterialTheme.typography.labelSmall,
                            color = AldebexTheme.colors.inkMuted,
                        )
                    }
                }
            }

            // The bottom gap adds up to the 10dp item spacing plus this 10dp spacer plus the 16dp
            // content padding, 36dp in all.
            item { Spacer(Modifier.height(10.dp)) }
        }
    }

    if (renaming) {
        // Created only while the dialog is shown, so this state is dropped when it closes. Each
        // reopening starts again from the current display name, or empty while no user has loaded.
        var name by rememberSaveable { mutableStateOf(user?.displayName ?: "") }
        // Typed input is cut to 40 characters, and longer pasted text is truncated. Save stays
        // disabled until the trimmed name has at least 2 characters, so "  a " is rejected. The
        // trimmed value is what gets sent.
        AlertDialog(
            onDismissRequest = { renaming = false },
            title = { Text(stringResource(R.string.change_name)) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(40) },
                    label = { Text(stringResource(R.string.setup_name_label)) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    enabled = name.trim().length >= 2,
                    onClick = {
                        scope.launch {
                            // The dialog is already closed by the time this runs. It keeps running
                            // because the scope belongs to the whole screen, not to the dialog.
                            // Any failure from the update becomes the generic error message rather
                            // than propagating.
                            runCatching { c.repos.family.updateName(name.trim()) }
                                .onSuccess { snack.message(ctx.getString(R.string.snack_name_ok)) }
                                .onFailure { snack.message(ctx.getString(R.string.snack_generic_error)) }
                        }
                        renaming = false
                    },
                ) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }

    if (loggingOut) {
        ConfirmDialog(
            title = stringResource(R.string.settings_logout),
            message = stringResource(R.string.settings_logout_body),
            confirmLabel = stringResource(R.string.settings_logout),
            onConfirm = {
                scope.launch {
                    // These run one after another in a single coroutine, so each call finishes
                    // before the next starts, and sign-out comes last.
                    c.repos.work.cancelSync()
                    c.repos.notifications.reset()
                    c.session.signOut()
                }
            },
            onDismiss = { loggingOut = false },
            destructive = true,
        )
    }
}
