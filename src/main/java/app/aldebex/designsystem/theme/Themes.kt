/*
 * Turns a Blueprint into design tokens and installs them around Material 3 for elder screens, with
 * a separate fixed family theme. The flow is that toTokens runs the blueprint through
 * BlueprintEngine.enforceSafetyFloor and picks a palette from the accent. AldebexTheme then
 * remembers those tokens, derives a font-scaled Density and provides tokens, density, RTL
 * direction and minimum touch size as composition locals. Last, toMaterial maps the palette onto
 * Material roles. FamilyTheme skips the blueprint entirely and chooses between two hand-built
 * light and dark Material schemes.
 */
package app.aldebex.designsystem.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.aldebex.engine.blueprint.BlueprintEngine
import app.aldebex.model.Blueprint
import app.aldebex.model.ThemeMode

/**
 * Hard upper cap on the effective font scale, whatever the elder's settings.
 */
const val MAX_FONT_SCALE = 2.0f

/**
 * Fallback used when no theme provider sits above a composable; it comes from a default Blueprint
 * through the same toTokens path. Being static, a new value invalidates the whole provided subtree
 * rather than only its readers.
 */
val LocalAldebexTokens = staticCompositionLocalOf { Blueprint().toTokens() }

/** Project a [Blueprint] into the tokens the design system paints with. */
fun Blueprint.toTokens(): AldebexTokens {
    // Every token below is read from this returned blueprint, not from the receiver.
    val bp = BlueprintEngine.enforceSafetyFloor(this)
    val accent = AldebexColors.fromHex(bp.accent)
    // Only ThemeMode.CONTRAST selects the contrast palette; every other mode falls to the warm
    // one.
    val colors = if (bp.theme == ThemeMode.CONTRAST) {
        AldebexColorScheme.contrast(accent)
    } else {
        AldebexColorScheme.warm(accent)
    }
    return AldebexTokens(
        colors = colors,
        typeScale = bp.type.scale,
        minTarget = bp.minTargetDp.dp,
        layout = bp.layout,
        touch = bp.touch,
        voice = bp.voice,
        feedback = bp.feedback,
        photoFirst = bp.photoFirst,
        confirm = bp.confirm,
        sosCountdownS = bp.sos.cancelCountdownS,
        waveSeed = bp.waveSeed,
        addressAs = bp.addressAs,
        modules = bp.modules,
    )
}

/** The theme root: tokens + compositionlocals + Material 3 wiring. */
@Composable
fun AldebexTheme(
    blueprint: Blueprint,
    content: @Composable () -> Unit,
) {
    // Keyed on blueprint, so tokens are rebuilt only when a blueprint that is not equal to the
    // previous one arrives.
    val tokens = remember(blueprint) { blueprint.toTokens() }

    // Effective-density trick: multiply Android's fontScale by the user's in-app Type Scale factor.
    // Compose's `sp` then scales naturally with that fraction — body labels, buttons, headlines and
    // chips all grow together. We cap at MAX_FONT_SCALE so Large doesn't crack.
    val baseDensity = LocalDensity.current
    // Only an upper bound is applied: system 1.3 × type scale 1.8 = 2.34 becomes 2.0, while 1.0 ×
    // 1.5 stays 1.5. Pixel density is kept, so dp sizes are untouched and only sp text grows.
    val effectiveFontScale = (baseDensity.fontScale * tokens.typeScale).coerceAtMost(MAX_FONT_SCALE)
    val scaledDensity = Density(
        density = baseDensity.density,
        fontScale = effectiveFontScale,
    )

    // These locals wrap MaterialTheme so its components measure text with the scaled density and
    // enlarge touch targets to tokens.minTarget. Direction is forced to RTL whatever the device
    // locale.
    CompositionLocalProvider(
        LocalAldebexTokens provides tokens,
        LocalDensity provides scaledDensity,
        LocalLayoutDirection provides LayoutDirection.Rtl,
        LocalMinimumInteractiveComponentSize provides tokens.minTarget,
    ) {
        MaterialTheme(
            colorScheme = tokens.colors.toMaterial(),
            typography = remember(tokens.type) { seniorMaterialTypography(tokens.type) },
            content = content,
        )
    }
}

/**
 * The family theme: the family palette following the system dark mode, default tokens with
 * no elder scaling, RTL.
 */
@Composable
fun FamilyTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) AldebexColorScheme.familyDark() else AldebexColorScheme.familyLight()
    // Remembered on darkTheme alone, so the captured palette is the one chosen for the current
    // mode.
    val tokens = remember(darkTheme) {
        // Fixed 48 dp target with all other fields left at their defaults. No density or
        // minimum-size local is provided here, so system font scaling applies unchanged.
        AldebexTokens(colors = colors, minTarget = 48.dp)
    }
    CompositionLocalProvider(
        LocalAldebexTokens provides tokens,
        LocalLayoutDirection provides LayoutDirection.Rtl,
    ) {
        MaterialTheme(
            colorScheme = if (darkTheme) familyDarkMaterial() else familyLightMaterial(),
            typography = remember { familyMaterialTypography() },
            content = content,
        )
    }
}

/**
 * Built directly from named palette colours rather than through toMaterial, since family screens
 * have no blueprint accent.
 */
private fun familyLightMaterial(): ColorScheme = lightColorScheme(
    primary = AldebexColors.firoozeh700, onPrimary = Color.White,
    primaryContainer = AldebexColors.firoozeh100, onPrimaryContainer = AldebexColors.firoozeh800,
    secondary = AldebexColors.zaferan600, onSecondary = AldebexColors.surmeh900,
    secondaryContainer = AldebexColors.zaferan100, onSecondaryContainer = AldebexColors.zaferan700,
    tertiary = AldebexColors.pesteh700, onTertiary = Color.White,
    tertiaryContainer = AldebexColors.pesteh100, onTertiaryContainer = AldebexColors.pesteh800,
    background = AldebexColors.paper, onBackground = AldebexColors.ink,
    surface = AldebexColors.card, onSurface = AldebexColors.ink,
    surfaceVariant = AldebexColors.sand, onSurfaceVariant = AldebexColors.ink2,
    error = AldebexColors.anar600, onError = Color.White,
    errorContainer = AldebexColors.anar100, onErrorContainer = AldebexColors.anar700,
    outline = AldebexColors.line, outlineVariant = AldebexColors.line,
)

/**
 * Roles not set here, such as tertiaryContainer and errorContainer, keep darkColorScheme defaults.
 */
private fun familyDarkMaterial(): ColorScheme = darkColorScheme(
    primary = AldebexColors.firoozeh300, onPrimary = AldebexColors.surmeh900,
    primaryContainer = AldebexColors.firoozeh800, onPrimaryContainer = AldebexColors.firoozeh100,
    secondary = AldebexColors.zaferan500, onSecondary = AldebexColors.surmeh900,
    secondaryContainer = AldebexColors.zaferan700, onSecondaryContainer = AldebexColors.zaferan100,
    tertiary = Color(0xFF9BD597), onTertiary = AldebexColors.surmeh900,
    background = AldebexColors.surmeh900, onBackground = Color(0xFFF2F6F8),
    surface = AldebexColors.surmeh800, onSurface = Color(0xFFF2F6F8),
    surfaceVariant = AldebexColors.surmeh700, onSurfaceVariant = Color(0xFFC9D8E2),
    error = Color(0xFFFF8A80), onError = AldebexColors.surmeh900, outline = Color(0xFF28506B),
)

/** Map our [AldebexColorScheme] onto Material's [ColorScheme] so M3 primitives inherit our palette. */
fun AldebexColorScheme.toMaterial(): ColorScheme {
    // High contrast starts from the dark defaults and other palettes start from the light ones, so
    // roles left out of the copy, like inverse and scrim colours, follow that choice. In high
    // contrast the container roles reuse surface and danger colours instead of tinted light ones.
    val base = if (isHighContrast) darkColorScheme() else lightColorScheme()
    return base.copy(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = if (isHighContrast) surface else AldebexColors.firoozeh50,
        onPrimaryContainer = if (isHighContrast) accent else AldebexColors.firoozeh800,
        secondary = attention,
        onSecondary = onAttention,
        tertiary = success,
        onTertiary = onSuccess,
        background = background,
        onBackground = text,
        surface = surface,
        onSurface = text,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = textSecondary,
        error = danger,
        onError = onDanger,
        errorContainer = if (isHighContrast) danger else AldebexColors.anar100,
        onErrorContainer = if (isHighContrast) onDanger else AldebexColors.anar700,
        outline = border,
        outlineVariant = border,
    )
}
