/*
 * Builds parts of a settings screen: a three-way theme selector, the family card's rows, and
 * handlers that confirm the rename and log-out dialogs. The composables read the caller's
 * FamilySettings state and write only to caller-owned MutableState flags. The log-out row just
 * sets loggingOut to true, and confirmLogout later sets it back to false and starts the sign-out.
 * Every change that is saved runs in a coroutine launched on the caller's scope, so click handlers
 * return at once.
 */
package app.aldebex.family.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.aldebex.family.core.faDigits
import app.aldebex.family.AppContainer
import app.aldebex.family.BuildConfig
import app.aldebex.family.R
import app.aldebex.family.data.settings.ThemePref
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.ListRow
import app.aldebex.family.data.settings.FamilySettings
import app.aldebex.model.FamilySignIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The theme choices as segmented buttons, in the order they are shown.
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.ThemeSegments(
    scope: CoroutineScope,
    c: AppContainer,
    settings: State<FamilySettings>,
) {
    // The order of this list sets both the on-screen order and the index that itemShape uses. That
    // gives the first and last buttons their outer corner shapes.
    val options = listOf(
        ThemePref.SYSTEM to R.string.settings_theme_system,
        ThemePref.LIGHT to R.string.settings_theme_light,
        ThemePref.DARK to R.string.settings_theme_dark,
    )
    // A button is selected only when the saved theme equals its option, so exactly one of the
    // three shows as selected. The click lambda is remembered with scope, c and option as keys, so
    // the same lambda is kept across recompositions unless one of those changes.
    options.forEachIndexed { index, (option, label) ->
        SegmentedButton(
            selected = settings.value.theme == option,
            onClick = remember(scope, c, option) { { scope.launch { updateThemePref(c, option) } } },
            shape = SegmentedButtonDefaults.itemShape(index, options.size),
            label = { Text(stringResource(label)) },
        )
    }
}

// The family card's rows: About, Debug (debug builds only), Change password
// (password sign-in only), Log out.
@Composable
internal fun ColumnScope.FamilyCardRows(
    onDebug: () -> Unit,
    onChangePassword: () -> Unit,
    loggingOut: MutableState<Boolean>,
    settings: State<FamilySettings>,
) {
    // Display-only row: no click action.
    ListRow(
        title = stringResource(R.string.settings_about),
        subtitle = stringResource(
            R.string.settings_version,
            BuildConfig.VERSION_NAME.faDigits(),
        ),
        icon = Icons.Rounded.Info,
        chevron = false,
    )
    if (BuildConfig.DEBUG) {
        // Shown in debug builds only.
        ListRow(
            title = stringResource(R.string.settings_debug),
            subtitle = stringResource(R.string.settings_debug_sub),
            icon = Icons.Rounded.BugReport,
            tone = Tone.WAIT,
            onClick = onDebug,
        )
    }
    // Only when the family signs in with a password.
    if (settings.value.signIn == FamilySignIn.PASSWORD) {
        // Reading settings.value here makes the composition follow it, so this row appears or
        // disappears as soon as signIn changes.
        ListRow(
            title = stringResource(R.string.settings_change_password),
            subtitle = stringResource(R.string.settings_change_password_sub),
            icon = Icons.Rounded.Lock,
            tone = Tone.NEUTRAL,
            onClick = onChangePassword,
        )
    }
    // This row does not log out by itself. It only raises loggingOut, and the work happens in
    // confirmLogout once the user confirms.
    ListRow(
        title = stringResource(R.string.settings_logout),
        icon = Icons.AutoMirrored.Rounded.Logout,
        tone = Tone.NEUTRAL,
        onClick = { loggingOut.value = true },
        chevron = false,
    )
}

// Reads the name being edited.
internal fun readName(name: MutableState<String>): String =
    name.value

// Closes the rename dialog and saves the name in the background.
internal fun confirmRename(
    scope: CoroutineScope,
    renaming: MutableState<Boolean>,
    c: AppContainer,
    snackbar: SnackbarHostState,
    context: Context,
    name: MutableState<String>,
) {
    // The dialog closes at once, before the rename coroutine has even started.
    renaming.value = false
    // The name is passed as its MutableState holder rather than as a string, so renameSession sees
    // whatever value the holder has when it reads it.
    scope.launch { renameSession(c, snackbar, context, name) }
}

// Closes the log-out confirmation and logs the family out in the background.
internal fun confirmLogout(
    scope: CoroutineScope,
    loggingOut: MutableState<Boolean>,
    c: AppContainer,
) {
    // The flag is cleared synchronously, so the confirmation closes even while signOutFromSettings
    // is still running or if it fails.
    loggingOut.value = false
    scope.launch { signOutFromSettings(c) }
}
