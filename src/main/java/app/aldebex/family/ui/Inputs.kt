/*
 * Renders a numeric code input as a row of boxes that are all drawn from one text field's
 * decoration box, so focus, keyboard and text editing stay with that single field. Each edit is
 * converted to Western digits by PersianDigits.toLatin, stripped of every non-digit and cut to
 * `length` before it reaches onValue. The boxes draw the caller's `value`, not that filtered
 * string, so state is hoisted and input shows only after the caller passes the new value back.
 * Pressing the keyboard's Done action calls onDone.
 */
package app.aldebex.family.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.aldebex.engine.text.PersianDigits

/**
 * LTR numeric code entry drawn as a row of boxes. One field drives the boxes;
 * the raw digits in are Western or Persian and we store the Western form.
 */
@Composable
fun CodeBoxes(
    value: String,
    onValue: (String) -> Unit,
    modifier: Modifier = Modifier,
    length: Int = 6,
    label: String,
    isError: Boolean = false,
    onDone: () -> Unit = {},
) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // The boxes are always laid out left→right regardless
        // of the app's RTL mode — we never auto-mirror a numeric value.

        // One hidden field captures input; we render `length` boxes.
        BasicTextField(
            value = value,
            onValueChange = { raw ->
                val latin = PersianDigits.toLatin(raw)
                val filtered = latin.filter { it.isDigit() }.take(length)
                onValue(filtered)
            },
            modifier = modifier
                .semantics { contentDescription = label },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true,
            decorationBox = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Boxes index the caller's `value` directly, so if it is longer than `length`
                    // the extra characters are not drawn.
                    repeat(length) { i ->
                        val ch = value.getOrNull(i)
                        // The highlighted box is the first empty one: with value "123" and length
                        // 6, box index 3 is marked. Once all six digits are in, no index equals 6
                        // and no box is marked.
                        val isCursor = i == value.length
                        // The error colour wins over the cursor colour, so in the error state
                        // every box gets the same error border and the cursor position is no
                        // longer visible.
                        val border = when {
                            isError -> MaterialTheme.colorScheme.error
                            isCursor -> MaterialTheme.colorScheme.primary
                            else -> MaterialTheme.colorScheme.outline
                        }
                        // Weight shares the row width equally, capped at 56dp per box. The aspect
                        // ratio of 0.82 makes each box taller than it is wide: at 56dp wide it is
                        // about 68.3dp tall.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .widthIn(max = 56.dp)
                                .aspectRatio(0.82f)
                                .clip(FamilyShapes.small)
                                .background(MaterialTheme.colorScheme.surface)
                                .border(
                                    if (isCursor || isError) 2.dp else 1.dp,
                                    border,
                                    FamilyShapes.small,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Stored digits are Western, and each one is turned back into Persian
                            // for display only. Boxes past the end of `value` get no digit.
                            val shown = ch?.let { PersianDigits.toPersian(it.toString()) } ?: ""
                            Text(
                                text = shown,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.Black,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
            },
        )
    }
}
