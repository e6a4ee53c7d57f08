/*
 * Draws the design system's large controls: home tiles, action buttons, status pills, contact
 * avatars, the microphone button, the caption bar, the SOS bar and the confirmation sheet. Most of
 * them take colours, corner size, minimum target height and type styles from AldebexTheme, so they
 * follow the active theme. Styles and tones are turned into a background and foreground pair by an
 * exhaustive when, so a new enum value fails to compile until it has a branch. The tappable
 * controls go through aldebexClickable with their visible label, and their icons carry no
 * description of their own. ConfirmSheet is built from BigButton, and MicButton draws PersonaWave
 * while listening.
 */
package app.aldebex.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexColors
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.wave.PersonaWave as Wave
import app.aldebex.model.TileId

/** A home tile: the tile's icon over its label, in the tile's colours, with an optional badge. */
@Composable
fun BigTile(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: TileId? = null,
    prominent: Boolean = false,
    badge: String? = null,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    // With no kind, tile is null, and the container, border and content colours fall back to
    // surfaceVariant, border and text.
    val tile = kind?.let { c.tile(it) }
    val shape = RoundedCornerShape(t.tileCorner)
    // Clip comes before background, so the fill takes the rounded shape, and the border uses the
    // same shape so the corners match. heightIn keeps the tile at least the theme's minimum target
    // tall.
    Box(
        modifier
            .heightIn(min = t.minTarget)
            .clip(shape)
            .background(tile?.container ?: c.surfaceVariant)
            .border(c.borderWidth, tile?.border ?: c.border, shape)
            .aldebexClickable(label = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        val content = tile?.content ?: c.text
        // Prominent tiles get a 56 dp icon and the headline style, and the others get 40 dp and
        // the title style.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(icon, contentDescription = null, tint = content, modifier = Modifier.size(if (prominent) 56.dp else 40.dp))
            // Long labels wrap to a second line, then end in an ellipsis.
            Text(
                label,
                style = if (prominent) t.type.headline else t.type.title,
                color = content,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The badge is the Box's last child, so it draws over the tile's top end corner. The first
        // padding is a margin outside the pill and the last one pads the text inside it. An empty
        // string still draws a small danger-coloured pill.
        if (badge != null) {
            Text(
                badge,
                style = t.type.caption,
                color = c.onDanger,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .clip(CircleShape)
                    .background(c.danger)
                    .padding(horizontal = 10.dp),
            )
        }
    }
}

/** A full-width action button in one of the [BigButtonStyle]s. */
@Composable
fun BigButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    style: BigButtonStyle = BigButtonStyle.PRIMARY,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    // PRIMARY, SUCCESS and DANGER fill with a theme colour and draw their content in its
    // on-colour. SECONDARY uses the plain surface and text colours.
    val (bg, fg) = when (style) {
        BigButtonStyle.PRIMARY -> c.accent to c.onAccent
        BigButtonStyle.SECONDARY -> c.surfaceVariant to c.text
        BigButtonStyle.SUCCESS -> c.success to c.onSuccess
        BigButtonStyle.DANGER -> c.danger to c.onDanger
    }
    // Buttons use half the tile corner radius.
    val shape = RoundedCornerShape(t.tileCorner / 2)
    // Only SECONDARY draws a visible border, because the others pass Transparent. The padding
    // comes after the clickable, so the padded area is tappable too.
    Row(
        modifier
            .heightIn(min = t.minTarget)
            .clip(shape)
            .background(bg)
            .border(c.borderWidth, if (style == BigButtonStyle.SECONDARY) c.border else Color.Transparent, shape)
            .aldebexClickable(label = label, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(28.dp))
        // The label is kept to one line, so a long label ends in an ellipsis.
        Text(label, style = t.type.title, color = fg, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A small rounded label in a [StatusTone], with an optional leading glyph. */
@Composable
fun StatusPill(text: String, tone: StatusTone = StatusTone.NEUTRAL, dot: ImageVector? = null) {
    val t = AldebexTheme.tokens
    val c = t.colors
    // NEUTRAL stays muted on surfaceVariant, and the other tones fill with their theme colour and
    // its on-colour.
    val (bg, fg) = when (tone) {
        StatusTone.NEUTRAL -> c.surfaceVariant to c.textSecondary
        StatusTone.OK -> c.success to c.onSuccess
        StatusTone.WARN -> c.attention to c.onAttention
        StatusTone.DANGER -> c.danger to c.onDanger
        StatusTone.INFO -> c.info to c.onInfo
    }
    // There is no clickable or semantics here, so the pill is read as its plain text. With no
    // modifier parameter, callers can size and place it only through its parent.
    Row(
        Modifier.clip(CircleShape).background(bg).padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (dot != null) Icon(dot, contentDescription = null, tint = fg, modifier = Modifier.size(18.dp))
        // There is no overflow setting, so text past one line is clipped.
        Text(text, style = t.type.caption, color = fg, maxLines = 1)
    }
}

/** A contact's initial on a circle whose colour follows the name. */
@Composable
fun ContactAvatar(name: String, size: Dp = 56.dp) {
    // The circle colour is derived from the name: seedFor gives a seed, accentFor picks a hex
    // colour for it, and fromHex parses that colour.
    val bg = AldebexColors.fromHex(Wave.accentFor(Wave.seedFor(name)))
    // clearAndSetSemantics replaces the initial with the full name, so screen readers say the name
    // rather than a single letter.
    Box(
        Modifier.size(size).clip(CircleShape).background(bg).clearAndSetSemantics { contentDescription = name },
        contentAlignment = Alignment.Center,
    ) {
        // Leading spaces are trimmed before the first character is taken, and a blank name leaves
        // the circle empty.
        Text(name.trim().take(1), style = AldebexTheme.type.title, color = Color.White)
    }
}

/** The assistant's microphone: a round button whose look follows [state]. */
@Composable
fun MicButton(state: MicState, onClick: () -> Unit, spokenLevel: Float = 0f) {
    val t = AldebexTheme.tokens
    val c = t.colors
    // The same label names the button for accessibility and is shown under it.
    val label = when (state) {
        MicState.IDLE -> "صحبت کنید"
        MicState.LISTENING -> "گوش می‌دهم"
        MicState.THINKING -> "صبر کنید"
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The button is 1.4 times the minimum target. Only IDLE uses the accent colour; LISTENING
        // and THINKING use attention.
        Box(
            Modifier
                .size(t.minTarget * 1.4f)
                .clip(CircleShape)
                .background(if (state == MicState.IDLE) c.accent else c.attention)
                .aldebexClickable(label = label, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // While listening, the animated wave replaces the icon. PersonaWave clamps level to at
            // least 0.15, so the default spokenLevel of 0 still draws a wave at 15% of full
            // height.
            if (state == MicState.LISTENING) {
                PersonaWave(t.waveSeed, c.onAttention, Modifier.size(t.minTarget), level = spokenLevel, animate = true)
            } else {
                // THINKING shows the still wave icon and IDLE shows the microphone.
                Icon(
                    if (state == MicState.IDLE) AldebexIcons.mic else AldebexIcons.wave,
                    contentDescription = null,
                    tint = if (state == MicState.IDLE) c.onAccent else c.onAttention,
                    modifier = Modifier.size(36.dp),
                )
            }
        }
        Text(label, style = t.type.caption, color = c.textSecondary)
    }
}

/** What the assistant is saying, written out. */
@Composable
fun CaptionBar(caption: String) {
    val t = AldebexTheme.tokens
    // The polite live region lets accessibility services announce a new caption without cutting
    // off what they are already reading.
    Text(
        caption,
        style = t.type.body,
        color = t.colors.text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(t.colors.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    )
}

/**
 * The SOS button along the bottom. While [countdownSeconds] runs it turns into the cancel button,
 * with the seconds left.
 */
@Composable
fun SosBar(onSos: () -> Unit, countdownSeconds: Int? = null, onCancel: () -> Unit = {}) {
    val t = AldebexTheme.tokens
    val c = t.colors
    // A non-null countdown switches the bar into its cancel mode.
    val counting = countdownSeconds != null
    // The !! runs only when counting is true. With 5 seconds left, the label is the cancel text
    // followed by 5 in brackets, passed through PersianDigits.toPersian.
    val label = if (counting) "لغو کمک (${PersianDigits.toPersian(countdownSeconds!!)})" else "کمک"
    // While counting, a tap calls onCancel, whose default does nothing; otherwise it calls onSos.
    // The danger border stays in both modes, so the counting bar keeps a danger outline on its
    // neutral fill.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = t.minTarget)
            .clip(RoundedCornerShape(t.tileCorner / 2))
            .background(if (counting) c.surfaceVariant else c.danger)
            .border(c.borderWidth, c.danger, RoundedCornerShape(t.tileCorner / 2))
            .aldebexClickable(label = label, role = Role.Button, onClick = if (counting) onCancel else onSos)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The foreground swaps with the background: danger on surfaceVariant while counting, and
        // onDanger on danger otherwise.
        val fg = if (counting) c.danger else c.onDanger
        Icon(if (counting) AldebexIcons.close else AldebexIcons.sos, contentDescription = null, tint = fg, modifier = Modifier.size(32.dp))
        Text(label, style = t.type.title, color = fg)
    }
}

/**
 * A confirmation: [title], an optional [question] and [content], then yes and no. A
 * [ConfirmSheetKind.CANCEL_WINDOW] goes ahead by itself, so it shows the seconds left and only
 * the cancel action.
 */
@Composable
fun ConfirmSheet(
    title: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    question: String? = null,
    kind: ConfirmSheetKind = ConfirmSheetKind.YES_NO,
    secondsLeft: Int? = null,
    content: (@Composable () -> Unit)? = null,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(t.tileCorner))
            .background(c.surface)
            .border(c.borderWidth, c.border, RoundedCornerShape(t.tileCorner))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title, question and content appear in that order above the buttons.
        Text(title, style = t.type.title, color = c.text, textAlign = TextAlign.Center)
        if (question != null) Text(question, style = t.type.body, color = c.textSecondary, textAlign = TextAlign.Center)
        content?.invoke()
        when (kind) {
            // Both buttons weigh 1, so they share the row width equally. Yes calls onConfirm and
            // no calls onCancel.
            ConfirmSheetKind.YES_NO -> Row(horizontalArrangement = Arrangement.spacedBy(t.targetGap)) {
                BigButton("بله", onConfirm, Modifier.weight(1f), AldebexIcons.check, BigButtonStyle.SUCCESS)
                BigButton("نه", onCancel, Modifier.weight(1f), AldebexIcons.close, BigButtonStyle.SECONDARY)
            }
            // This branch never calls onConfirm, so in a cancel window the caller must call it
            // when its own countdown ends and pass each new secondsLeft in.
            ConfirmSheetKind.CANCEL_WINDOW -> {
                // With a null secondsLeft, only the cancel button shows.
                if (secondsLeft != null) Text(PersianDigits.toPersian(secondsLeft), style = t.type.display, color = c.accent)
                BigButton("لغو", onCancel, Modifier.fillMaxWidth(), AldebexIcons.close, BigButtonStyle.SECONDARY)
            }
        }
    }
}
