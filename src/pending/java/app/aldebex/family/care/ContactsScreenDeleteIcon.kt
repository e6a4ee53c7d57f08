/*
 * Draws the outlined delete icon for one contact, tinted with the theme's onSurfaceVariant colour.
 */
package app.aldebex.family.care

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.aldebex.family.R
import app.aldebex.model.Contact

private class ContactsScreenDeleteIcon(private val contact: Contact) {
    @Composable
    operator fun invoke() {
        // The content description fills contacts_delete with the contact's name, so accessibility
        // services can tell each row's icon apart.
        Icon(
            Icons.Outlined.Delete,
            stringResource(R.string.contacts_delete, contact.name),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
