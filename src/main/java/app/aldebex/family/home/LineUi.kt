/*
 * Describes one display line as a title, optional detail text and a tone.
 */
package app.aldebex.family.home

import app.aldebex.family.core.UiText
import app.aldebex.family.timeline.Tone

data class LineUi(val title: UiText, val detail: UiText?, val tone: Tone)
