/*
 * Draws the rounded down-arrow icon for one contact, with a content description that fills
 * contacts_move_down with the contact's name so each row's button is announced separately.
 */
package app.aldebex.family.care

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.aldebex.family.R
import app.aldebex.model.Contact

private class ContactsScreenMoveDownIcon(private val contact: Contact) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Rounded.KeyboardArrowDown, stringResource(R.string.contacts_move_down, contact.name))
    }
}
