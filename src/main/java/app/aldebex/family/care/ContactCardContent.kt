/*
 * Renders one contact's row inside a column: a photo or generated avatar, the name with a
 * relation/phone subtitle, status pills, and a trailing action. The contact is fixed per instance,
 * while pending proposals, reorder mode and the pending-delete id come in as State objects shared
 * with the caller. Reading their values during composition makes this row recompose when they
 * change. Buttons only call model.move or write the shared deleting id.
 */
package app.aldebex.family.care

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.media.MediaImage
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.SeniorAvatar
import app.aldebex.family.ui.TonePill
import app.aldebex.model.Contact
import app.aldebex.model.EditMode

/**
 * Each instance draws a single contact and holds no state of its own.
 */
internal class ContactCardContent(
    private val contact: Contact,
    private val model: ContactsViewModel,
    private val mode: EditMode,
    private val deleting: MutableState<String?>,
    private val base: State<CareBase>,
    private val order: State<List<String>?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Copying the property into a local lets the null check smart-cast it for MediaImage.
            val photo = contact.photoMediaId
            if (photo != null) {
                MediaImage(
                    mediaId = photo,
                    modifier = Modifier.size(48.dp).clip(CircleShape),
                    contentDescription = contact.name,
                )
            } else {
                // Uses the same 48 dp size as the photo so rows with and without photos line up.
                SeniorAvatar(contact.name, MaterialTheme.colorScheme.primary, size = 48.dp)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) makes the text take the leftover width, which pushes the action buttons
            // to the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(contact.name, style = MaterialTheme.typography.titleSmall)
                // A relation "Daughter" and a phone give "Daughter · " plus the formatted number.
                // Either one alone has no separator, and if both are missing the text is empty.
                val sub = listOfNotNull(contact.relation, contact.phones.firstOrNull()?.let(Formats::phone)).joinToString(" · ")
                Text(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.padding(top = 4.dp),
                ) {
                    if (contact.isEmergency) TonePill(stringResource(R.string.contacts_emergency), Tone.DANGER, icon = AldebexIcons.sos)
                    if (contact.id in base.value.pendingIds) TonePill(stringResource(R.string.proposal_pending), Tone.WAIT)
                    if (contact.linkedMemberId != null) {
                        TonePill(stringResource(R.string.contacts_in_circle), Tone.INFO)
                    }
                }
            }
            // Flèches de réordonnancement (mode « ordre des contacts » seulement) :
            // sinon, en édition, le bouton de suppression.
            val ord = order.value
            // Reorder mode takes precedence: while order is non-null, the delete button is hidden
            // whatever the edit mode.
            if (ord != null) {
                // Only a direction of -1 or +1 is passed.
                IconButton(onClick = { model.move(contact.id, -1) }) {
                    Icon(AldebexIcons.arrowUp, stringResource(R.string.contacts_move_up, contact.name))
                }
                IconButton(onClick = { model.move(contact.id, +1) }) {
                    Icon(AldebexIcons.arrowDown, stringResource(R.string.contacts_move_down, contact.name))
                }
            } else if (mode != EditMode.OFF) {
                // Only records the contact's id in the shared deleting state. Nothing is removed
                // in this row.
                IconButton(onClick = { deleting.value = contact.id }) {
                    Icon(AldebexIcons.delete, stringResource(R.string.contacts_delete, contact.name))
                }
            }
        }
    }
}
