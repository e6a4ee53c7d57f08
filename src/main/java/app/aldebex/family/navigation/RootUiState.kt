/*
 * Root UI state; defaults are LOADING and the system theme.
 */
package app.aldebex.family.navigation

import app.aldebex.family.data.settings.ThemePref

internal data class RootUiState(
    val start: StartState = StartState.LOADING,
    val theme: ThemePref = ThemePref.SYSTEM,
)
