/*
 * Holds three preview lambdas of type @Composable () -> Unit, each laying out one Column of
 * design-system pieces with fixed demo data and empty callbacks so the pieces render without any
 * app logic behind them. The cover preview places the senior home layout on a fixed paper color.
 * The branding preview shows the lockup and the logo styles, and turns sample names into persona
 * waves through the engine's PersonaWave. The component preview takes its background from
 * AldebexTheme.colors instead of a fixed color.
 */
package app.aldebex.designsystem.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.components.AldebexLockup
import app.aldebex.designsystem.components.AldebexLogo
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.BigTile
import app.aldebex.designsystem.components.CaptionBar
import app.aldebex.designsystem.components.ConfirmSheet
import app.aldebex.designsystem.components.ConfirmSheetKind
import app.aldebex.designsystem.components.ContactAvatar
import app.aldebex.designsystem.components.LogoStyle
import app.aldebex.designsystem.components.MicButton
import app.aldebex.designsystem.components.MicState
import app.aldebex.designsystem.components.PersonaWave as PersonaWaveView
import app.aldebex.designsystem.components.SosBar
import app.aldebex.designsystem.components.StatusPill
import app.aldebex.designsystem.components.StatusTone
import app.aldebex.designsystem.home.SeniorHomePreview
import app.aldebex.designsystem.home.SeniorHomeState
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexColors
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.wave.PersonaWave
import app.aldebex.model.TileId

// Preview content for the design-system components and the senior home layout.

val PreviewSeniorHomeCover: @Composable () -> Unit = {
    Column(
        Modifier
            .background(AldebexColors.paper)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The blueprint and state come from demo sources. The 240dp width keeps the home layout at
        // one narrow size, and Top/Start alignment pins it to the corner inside the 16dp padding.
        SeniorHomePreview(
            blueprint = DemoBlueprints.cover,
            state = SeniorHomeState.demo(),
            modifier = Modifier.width(240.dp),
        )
    }
}

val PreviewAldebex: @Composable () -> Unit = {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AldebexLockup()
        // This sits next to the default call so the lockup can be compared with its subtitle set
        // to an empty string.
        AldebexLockup(subtitle = "")
        // لوگوی بومی در سه سبک
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // All three logos share the 84dp size, so style is the only thing that differs.
            // MarkHamrah is passed as is, while Lantern is called with no arguments.
            AldebexLogo(modifier = Modifier.size(84.dp))                                                            // پیش‌فرض
            AldebexLogo(modifier = Modifier.size(84.dp), style = LogoStyle.MarkHamrah)                              // علامت تنها
            AldebexLogo(modifier = Modifier.size(84.dp), style = LogoStyle.Lantern())                               // جایگزین
        }
        // سبک‌های تخت و حروفی
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            AldebexLogo(modifier = Modifier.size(56.dp))
            // Flat takes two colors, here the dark brand shade and white.
            AldebexLogo(modifier = Modifier.size(56.dp), style = LogoStyle.Flat(AldebexColors.surmeh900, Color.White))
            AldebexLogo(modifier = Modifier.size(56.dp), style = LogoStyle.Glyph(color = AldebexColors.surmeh900))   // فقط حروف
            AldebexLogo(                                                                                            // فقط حروف، هم‌رنگ با زمینه
                modifier = Modifier.size(56.dp),
                style = LogoStyle.Glyph(color = AldebexColors.surmeh900, light = AldebexColors.surmeh900),
            )
        }
        // طیف‌های شخصی؛ رنگ از PersonaWave.accentFor
        listOf("مادرجان", "آقا رضا", "حاج‌آقا", "پروین‌خانم").forEach { name ->
            val seed = PersonaWave.seedFor(name)
            // The color is derived in two steps: a seed from the name, then an accent hex string
            // from that seed, which AldebexColors.fromHex parses into a Color. The same seed also
            // drives the wave's shape.
            val color = AldebexColors.fromHex(PersonaWave.accentFor(seed))
            // PersonaWaveView is the design system's PersonaWave composable under an alias; it draws
            // the wave, while the engine's PersonaWave supplies seedFor and accentFor.
            PersonaWaveView(seed = seed, color = color, modifier = Modifier.width(120.dp).height(34.dp), strokeWidth = 4.dp)
        }
    }
}

val PreviewCoreComponents: @Composable () -> Unit = {
    Column(
        Modifier
            .background(AldebexTheme.colors.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Each tile gets weight(1f), so the two tiles split the row width equally. Only the
            // meds tile passes a badge.
            BigTile(label = "تماس", icon = AldebexIcons.call, kind = TileId.CALL, onClick = {}, modifier = Modifier.weight(1f))
            BigTile(label = "داروها", icon = AldebexIcons.pill, kind = TileId.MEDS, badge = "۲", onClick = {}, modifier = Modifier.weight(1f))
        }
        // The two mic states are stacked so the IDLE and THINKING looks can be compared.
        MicButton(state = MicState.IDLE, onClick = {})
        MicButton(state = MicState.THINKING, onClick = {})
        // fillMaxWidth stretches the button across the padded column, unlike the pills and avatar,
        // which keep their own sizes.
        BigButton(label = "خوردم", icon = AldebexIcons.check, onClick = {}, style = BigButtonStyle.SUCCESS, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            StatusPill(text = "آنلاین", tone = StatusTone.OK, dot = AldebexIcons.check)
            StatusPill(text = "شارژ کم", tone = StatusTone.WARN, dot = AldebexIcons.battery)
            ContactAvatar(name = "مریم", size = 48.dp)
        }
        CaptionBar(caption = "دارم به مریم زنگ می‌زنم.")
        // This confirm sheet passes a question and a trailing content lambda that places an avatar
        // inside the sheet.
        ConfirmSheet(
            title = "برای مریم بفرستم؟",
            question = "«ساعت شش بیا»",
            onConfirm = {},
            onCancel = {},
        ) {
            ContactAvatar(name = "مریم")
        }
        // This sheet passes no question or content, and sets kind to CANCEL_WINDOW. secondsLeft is
        // fixed at 4, so the preview shows one frozen count.
        ConfirmSheet(
            title = "دارم به مریم زنگ می‌زنم.",
            onConfirm = {},
            onCancel = {},
            kind = ConfirmSheetKind.CANCEL_WINDOW,
            secondsLeft = 4,
        )
        // SosBar comes last in the column, and its onSos callback does nothing, as with every
        // callback here.
        SosBar(onSos = {})
    }
}
