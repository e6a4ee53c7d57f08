package app.aldebex.designsystem.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Accessors that read the current [AldebexTokens] from [LocalAldebexTokens].
 * Use these inside composables:
 *
 * ```
 * val c = AldebexTheme.colors
 * val t = AldebexTheme.type
 * ```
 */
object AldebexTheme {
    val tokens: AldebexTokens
        @Composable
        @ReadOnlyComposable
        get() = LocalAldebexTokens.current

    val colors: AldebexColorScheme
        @Composable
        @ReadOnlyComposable
        get() = LocalAldebexTokens.current.colors

    val type: AldebexTypeScale
        @Composable
        @ReadOnlyComposable
        get() = LocalAldebexTokens.current.type
}
