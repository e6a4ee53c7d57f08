/*
 * Renders the family card's header row: an avatar, the user's name and formatted phone, and an
 * edit button. The user comes from a State the caller passes in, and the renaming flag is a
 * MutableState owned by the caller. Tapping the button sets that flag to true.
 */
package app.aldebex.family.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.aldebex.family.core.Formats
import app.aldebex.family.data.settings.FamilySettings
import app.aldebex.family.ui.SeniorAvatar
import app.aldebex.model.FamilyUser

// Small helpers that read and toggle the settings screen's state, and the content of the family
// card shown in it.

private fun settingsOf(settings: State<FamilySettings?>) = settings.value

/**
 * Returns null while there is no user, so every read in the card needs its own fallback.
 */
private fun userOf(user: State<FamilyUser?>) = user.value

private fun isRenaming(renaming: MutableState<Boolean>) = renaming.value

private fun setRenaming(renaming: MutableState<Boolean>, value: Boolean) {
    renaming.value = value
}

private fun isLoggingOut(loggingOut: MutableState<Boolean>) = loggingOut.value

private fun setLoggingOut(loggingOut: MutableState<Boolean>, value: Boolean) {
    loggingOut.value = value
}

@Composable
internal fun ColumnScope.FamilyCardContent(
    renaming: MutableState<Boolean>,
    user: State<FamilyUser?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // When the user or their name is null, the avatar falls back to a fixed placeholder
        // character.
        SeniorAvatar(userOf(user)?.displayName ?: "\u061f", accent = MaterialTheme.colorScheme.primary, size = 56.dp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column the remaining width, which pushes the edit button to
        // the row's end.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(userOf(user)?.displayName ?: "\u2014", style = MaterialTheme.typography.titleLarge)
            // Formats.phone runs only for a non-null phone; otherwise the line is left empty.
            Text(
                userOf(user)?.phone?.let { Formats.phone(it) } ?: "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The click lambda is remembered per renaming object, so it stays stable across
        // recompositions. This button only ever sets the flag to true.
        TextButton(onClick = remember(renaming) { { setRenaming(renaming, true) } }, content = SettingsSingletons.editLabel)
    }
}
