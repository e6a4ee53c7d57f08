package app.aldebex.designsystem.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.aldebex.designsystem.R

/** The app's typeface, one file per weight. */
val vazirmatn: FontFamily = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
    Font(R.font.vazirmatn_extrabold, FontWeight.ExtraBold),
    Font(R.font.vazirmatn_black, FontWeight.Black),
)

internal fun style(size: TextUnit, weight: FontWeight, lineHeight: TextUnit): TextStyle =
    TextStyle(fontFamily = vazirmatn, fontSize = size, fontWeight = weight, lineHeight = lineHeight)

/** Material's roles filled from the senior's heavy scale, so M3 controls match the home. */
fun seniorMaterialTypography(type: AldebexTypeScale): Typography = Typography(
    displayLarge = type.display,
    headlineLarge = type.headline,
    headlineMedium = type.headline,
    titleLarge = type.title,
    titleMedium = type.title,
    bodyLarge = type.body,
    bodyMedium = type.body,
    labelLarge = type.body,
    bodySmall = type.caption,
    labelMedium = type.caption,
    labelSmall = type.caption,
)

/** Material's default sizes in the app's typeface, for the family screens. */
fun familyMaterialTypography(): Typography {
    val base = Typography()
    fun TextStyle.v() = copy(fontFamily = vazirmatn)
    return Typography(
        displayLarge = base.displayLarge.v(), displayMedium = base.displayMedium.v(),
        displaySmall = base.displaySmall.v(), headlineLarge = base.headlineLarge.v(),
        headlineMedium = base.headlineMedium.v(), headlineSmall = base.headlineSmall.v(),
        titleLarge = base.titleLarge.copy(fontFamily = vazirmatn, fontWeight = FontWeight.Bold),
        titleMedium = base.titleMedium.v(), titleSmall = base.titleSmall.v(),
        bodyLarge = base.bodyLarge.v(), bodyMedium = base.bodyMedium.v(), bodySmall = base.bodySmall.v(),
        labelLarge = base.labelLarge.v(), labelMedium = base.labelMedium.v(), labelSmall = base.labelSmall.v(),
    )
}
