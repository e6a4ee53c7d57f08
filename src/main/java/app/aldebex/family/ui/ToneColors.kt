package app.aldebex.family.ui

import androidx.compose.ui.graphics.Color

/** نغمة (Tone) → حاوية + محتوى. */
data class ToneColors(val container: Color, val content: Color)
