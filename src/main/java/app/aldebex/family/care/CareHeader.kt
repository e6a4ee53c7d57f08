/*
 * Shows a senior's care header and a scaled-down, non-interactive preview of their home screen
 * inside a phone frame. CareHeader puts an avatar beside a title that includes the name.
 * PhoneThumbnail passes the given state through previewState with the current LocalSeniorSosButton
 * value. It then sizes a PhoneFrame from the width f and draws SeniorHomePreview inside it.
 */
package app.aldebex.family.care

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.home.SeniorHomePreview
import app.aldebex.designsystem.home.SeniorHomeState
import app.aldebex.designsystem.theme.AldebexColors
import app.aldebex.family.R
import app.aldebex.family.ui.SeniorAvatar
import app.aldebex.family.ui.seniorAccent
import app.aldebex.model.Blueprint
import app.aldebex.model.SeniorSummary

@Composable
internal fun CareHeader(s: SeniorSummary, name: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The online flag is null whenever s.status is null, and SeniorAvatar receives that null
        // unchanged.
        SeniorAvatar(name, seniorAccent(s), size = 52.dp, online = s.status?.online)
        Spacer(Modifier.width(12.dp))
        Column {
            // The name is formatted into the care_header string resource.
            Text(stringResource(R.string.care_header, name), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.care_header_body), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Mini phone showing what the live home screen looks like for the current state —
 *  the real senior-home design at a smaller scale, inside a phone frame. */
@Composable
fun PhoneThumbnail(
    blueprint: Blueprint,
    state: SeniorHomeState,
    f: Dp,
    modifier: Modifier = Modifier,
    showModeBadges: Boolean = false,
) {
    // SOS follows the app-wide setting.
    val shown = previewState(state, sosButton = LocalSeniorSosButton.current)
    // The frame geometry comes from f, so the radii and border scale with the thumbnail width.
    val ph = PhoneFrame(f)
    // Order matters here. Clipping to outerRadius before the background rounds the dark frame.
    // Padding by the border and clipping again then insets the screen and rounds it to
    // screenRadius.
    Box(
        modifier
            .width(f).clip(RoundedCornerShape(ph.outerRadius)).background(AldebexColors.surmeh900)
            .padding(ph.border).clip(RoundedCornerShape(ph.screenRadius)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Passing interactive = false is what makes the preview display-only.
        SeniorHomePreview(blueprint, shown, Modifier.fillMaxWidth(),
            showModeBadges = showModeBadges, interactive = false)
    }
}
