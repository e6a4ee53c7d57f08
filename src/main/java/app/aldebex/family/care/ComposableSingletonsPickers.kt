/*
 * Shared composable slot lambdas for picker and dialog buttons and for the month-navigation icons.
 * The OK and Cancel texts for pickers and dialogs show the same strings but are separate
 * instances.
 */
package app.aldebex.family.care

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.aldebex.family.R

// Slot lambdas that capture nothing (only resource strings), kept as
// single shared instances.

internal val pickerOkButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.action_ok))
}

internal val pickerCancelButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.action_cancel))
}

/**
 * This has the same content as pickerOkButton but is kept separate for use in dialogs.
 */
internal val dialogOkButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.action_ok))
}

internal val dialogCancelButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.action_cancel))
}

internal val previousMonthIcon: @Composable (() -> Unit) = @Composable {
    // The content description gives this icon-only control a spoken label, since it has no visible
    // text.
    Icon(MonthArrows.previous, contentDescription = stringResource(R.string.picker_prev_month))
}

internal val nextMonthIcon: @Composable (() -> Unit) = @Composable {
    // This is labelled separately from the previous-month icon so the two arrows are announced
    // differently.
    Icon(MonthArrows.next, contentDescription = stringResource(R.string.picker_next_month))
}
