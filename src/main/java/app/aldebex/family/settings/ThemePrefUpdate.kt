/*
 * Stores a chosen theme by copying the current settings with only the theme replaced.
 */
package app.aldebex.family.settings

import app.aldebex.family.AppContainer
import app.aldebex.family.data.settings.ThemePref

internal suspend fun updateThemePref(c: AppContainer, pref: ThemePref) {
                c.settings.update { it.copy(theme = pref) }
}
