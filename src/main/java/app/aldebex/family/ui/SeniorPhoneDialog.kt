/*
 * Shows a dialog that asks for a phone number and passes onSave only a number that
 * Phones.normalizeIranMobile accepts, in its normalized form. Otherwise it marks the field as an
 * error until the text is next edited. The typed text and the error flag are kept with
 * rememberSaveable, so both survive recreation of the activity. Tapping outside and the cancel
 * button both call onDismiss. The dialog never closes itself on save, so the caller must hide it.
 */
package app.aldebex.family.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import app.aldebex.family.R
import app.aldebex.family.core.Phones

/** Asks for the senior's phone number when none is stored; [onSave] gets a valid mobile number. */
@Composable
fun SeniorPhoneDialog(seniorName: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Holds the raw text as typed; it is normalized only when Save is tapped.
    var number by rememberSaveable { mutableStateOf("") }
    // Becomes true only when Save finds the text unusable, and goes back to false on any edit.
    var invalid by rememberSaveable { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.home_phone_title, seniorName)) },
        text = {
            Column {
                Text(stringResource(R.string.home_phone_body, seniorName))
                // Every change clears invalid, so the error text disappears as soon as the user
                // edits. PersianDigitsTransformation changes only how the digits are drawn, so
                // normalizeIranMobile still reads the text as it was entered.
                OutlinedTextField(
                    value = number,
                    onValueChange = { number = it; invalid = false },
                    label = { Text(stringResource(R.string.contact_phone)) },
                    isError = invalid,
                    supportingText = if (invalid) { { Text(stringResource(R.string.error_invalid_phone)) } } else null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    visualTransformation = PersianDigitsTransformation,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val normalized = Phones.normalizeIranMobile(number)
                if (normalized == null) invalid = true else onSave(normalized)
            }) { Text(stringResource(R.string.action_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
