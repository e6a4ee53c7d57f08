/*
 * Shows ASCII digits as Persian digits in a text field, while the stored text keeps its original
 * characters.
 */
package app.aldebex.family.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import app.aldebex.engine.text.PersianDigits

/**
 * Render every ASCII numeral as Persian.
 */
object PersianDigitsTransformation : VisualTransformation {
    /**
     * Identity offsets require the converted string to keep each character's position and the same
     * length as the input.
     */
    override fun filter(text: AnnotatedString): TransformedText =
        TransformedText(AnnotatedString(PersianDigits.toPersian(text.text)), OffsetMapping.Identity)
}
