/*
 * Works out whether the family app is dark from a theme preference. It wraps content in the
 * design-system theme, overriding the surface-related colors of its Material scheme, and exposes
 * the dark flag through LocalFamilyDark. Optionally, a side effect finds the hosting Activity and
 * sets how the system bar icons look. toneColors reads that same flag, and seniorAccent takes it
 * as a parameter, so chips and per-senior accents switch palettes with the scheme. Outside
 * FamilyAppTheme the flag falls back to false.
 */
package app.aldebex.family.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import app.aldebex.designsystem.theme.AldebexColors
import app.aldebex.designsystem.theme.FamilyTheme
import app.aldebex.engine.wave.PersonaWave
import app.aldebex.family.data.settings.ThemePref
import app.aldebex.family.timeline.Tone
import app.aldebex.model.SeniorSummary

/** هل الوضع الليلي مفعّل. */
val LocalFamilyDark = staticCompositionLocalOf { false }
val sosRed = AldebexColors.anar600
val sosRedDeep = AldebexColors.anar700

@Composable
fun FamilyAppTheme(
    pref: ThemePref = ThemePref.SYSTEM,
    systemBars: Boolean = true,
    content: @Composable () -> Unit,
) {
    // SYSTEM follows the device setting and recomposes when it changes, while LIGHT and DARK
    // ignore the device entirely.
    val dark = when (pref) {
        ThemePref.SYSTEM -> isSystemInDarkTheme()
        ThemePref.LIGHT -> false
        ThemePref.DARK -> true
    }
    // Passing false skips touching the window, so the bar icons are left to whoever owns them.
    if (systemBars) SystemBarIcons(dark)
    FamilyTheme(darkTheme = dark) {
        // base is the scheme FamilyTheme just installed, and copy replaces only the listed roles.
        // surfaceTint is transparent in both branches, which removes Material 3's tonal tint on
        // elevated surfaces.
        val base = MaterialTheme.colorScheme
        val scheme = if (dark) base.copy(
            surfaceDim = Color(0xFF081A27),
            surfaceContainerLowest = AldebexColors.surmeh900,
            surfaceContainerHigh = Color(0xFF0F2A3E),
            surfaceContainerHighest = AldebexColors.surmeh800,
            surfaceContainerLow = AldebexColors.surmeh700,
            surfaceBright = AldebexColors.surmeh700,
            surfaceContainer = Color(0xFF081A27),
            surfaceTint = Color.Transparent,
            secondaryContainer = Color(0xFF45320F),
            onSecondaryContainer = AldebexColors.zaferan300,
            outlineVariant = Color(0xFF28506B),
            inverseSurface = Color(0xFFF2F6F8),
            inverseOnSurface = AldebexColors.surmeh900,
        ) else base.copy(
            surfaceDim = Color.White,
            surfaceContainerLowest = Color(0xFFFDFBF8),
            surfaceContainerHigh = Color(0xFFF8F4EE),
            surfaceContainerHighest = Color(0xFFFBF8F3),
            surfaceContainerLow = AldebexColors.sand,
            surfaceBright = Color.White,
            surfaceContainer = AldebexColors.sand,
            surfaceTint = Color.Transparent,
            inverseSurface = AldebexColors.surmeh900,
            inverseOnSurface = Color(0xFFF2F6F8),
        )
        // Shapes and typography are passed through from FamilyTheme unchanged, so only colors
        // differ from it.
        MaterialTheme(
            colorScheme = scheme,
            shapes = MaterialTheme.shapes,
            typography = MaterialTheme.typography,
        ) {
            // A static local recomposes the whole subtree when dark flips, which keeps toneColors
            // and other readers in step with the scheme.
            CompositionLocalProvider(LocalFamilyDark provides dark) {
                content()
            }
        }
    }
}

@Composable
private fun SystemBarIcons(dark: Boolean) {
    val view = LocalView.current
    // Previews have no real window, so nothing is applied there.
    if (view.isInEditMode) return
    // SideEffect runs after each successful composition, so the bar appearance is reapplied
    // whenever dark changes.
    SideEffect {
        // If no Activity is found, for example with an application context, the bars are left as
        // they are.
        val window = (view.context.findActivity())?.window ?: return@SideEffect
        val ctl = WindowCompat.getInsetsController(window, view)
        // A light appearance means dark icons, so a light theme gets dark icons and a dark theme
        // gets light ones.
        ctl.isAppearanceLightStatusBars = !dark
        ctl.isAppearanceLightNavigationBars = !dark
    }
}

/**
 * Unwraps through baseContext until an Activity turns up. Returns null once the chain reaches a
 * context that is not a wrapper.
 */
fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/** ألوان نغمات (Tone)، مع نسخة ليلية. */
@Composable
fun toneColors(tone: Tone): ToneColors {
    // Uses the theme's flag rather than the device setting, so a LIGHT preference on a dark device
    // gives light chips.
    val dark = LocalFamilyDark.current
    val scheme = MaterialTheme.colorScheme
    return if (!dark) {
        when (tone) {
            Tone.OK -> ToneColors(AldebexColors.pesteh100, AldebexColors.pesteh800)
            Tone.WAIT -> ToneColors(AldebexColors.zaferan100, AldebexColors.zaferan700)
            Tone.INFO -> ToneColors(AldebexColors.firoozeh50, AldebexColors.firoozeh800)
            Tone.NEUTRAL -> ToneColors(AldebexColors.sand, AldebexColors.ink2)
            Tone.DANGER -> ToneColors(AldebexColors.anar100, AldebexColors.anar700)
        }
    } else {
        when (tone) {
            Tone.OK -> ToneColors(Color(0xFF1C3A23), Color(0xFFA8DCA3))
            Tone.WAIT -> ToneColors(Color(0xFF45320F), AldebexColors.zaferan300)
            Tone.INFO -> ToneColors(Color(0xFF0D3F45), AldebexColors.firoozeh300)
            // NEUTRAL in dark mode takes its colors from the scheme instead of fixed values, so it
            // follows whatever the theme supplies.
            Tone.NEUTRAL -> ToneColors(scheme.surfaceVariant, scheme.onSurfaceVariant)
            Tone.DANGER -> ToneColors(Color(0xFF5A1E1A), Color(0xFFFFB4AB))
        }
    }
}

/** لون ميز المسنّ المرئي. */
fun seniorAccent(summary: SeniorSummary?, dark: Boolean = false): Color {
    // A stored waveSeed wins; otherwise the seed comes from addressAs, even when the summary is
    // null. This matches seniorSeed, so the wave and the accent agree.
    val seed = summary?.waveSeed ?: PersonaWave.seedFor(summary?.addressAs)
    // An explicit accent overrides the one derived from the seed.
    val hex = summary?.accent ?: PersonaWave.accentFor(seed)
    val base = AldebexColors.fromHex(hex)
    // في الليل: مزج نحو الأبيض يرفع السطوع مع الحفاظ على الهوية
    return if (dark) lerp(base, Color.White, 0.35f) else base
}

/** البذرة الحتمية للموجة. */
fun seniorSeed(summary: SeniorSummary?): Long =
    summary?.waveSeed ?: PersonaWave.seedFor(summary?.addressAs)
