/*
 * Builds the ordered list of cards for the senior home screen, renders each card, and offers a
 * chip that counts cards not shown. homeCards turns a SeniorHomeState into HomeCard entries.
 * HomeCardView sends each entry to NoticeCard or to a bordered Banner wired to the matching
 * callback. homeCardCount reuses the same list, so the count and the rendered cards agree. Counts
 * appear in Persian digits through PersianDigits.
 */
package app.aldebex.designsystem.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianDigits

/** "۱۲ نفر موقعیتت را می‌بینند" */
fun locationBannerCount(viewers: Int): String =
    "${PersianDigits.toPersian(viewers)} نفر موقعیتت را می‌بینند"

/** Urgent notices first, then proposal, message and the calmer notices. */
internal fun homeCards(state: SeniorHomeState): List<HomeCard> = buildList {
    // Notices are filtered twice by tone, and each pass keeps the state's notice order. For
    // example, notices [INFO, DANGER] plus a proposal give DANGER, Proposal, INFO.
    state.notices.filter { it.tone == NoticeTone.DANGER || it.tone == NoticeTone.ATTENTION }
        .forEach { add(HomeCard.Notice(it)) }
    // A null proposal or message adds no card, so with no notices either the list is empty.
    state.proposal?.let { add(HomeCard.Proposal(it)) }
    state.message?.let { add(HomeCard.Message(it)) }
    state.notices.filter { it.tone == NoticeTone.INFO || it.tone == NoticeTone.SUCCESS }
        .forEach { add(HomeCard.Notice(it)) }
}

@Composable
internal fun HomeCardView(card: HomeCard, callbacks: SeniorHomeCallbacks) {
    val c = AldebexTheme.colors
    // Proposal and message cards share the surface colours and border and differ only in icon,
    // text prefix and callback.
    when (card) {
        is HomeCard.Notice -> NoticeCard(card.notice, callbacks)

        is HomeCard.Proposal -> Banner(
            text = "${card.card.fromName} پیشنهاد داده: ${card.card.summary}",
            icon = AldebexIcons.gift,
            backgroundColor = c.surface,
            contentColor = c.text,
            bordered = true,
            onClick = callbacks.onProposal,
        )

        is HomeCard.Message -> Banner(
            text = "پیام ${card.card.fromName}: ${card.card.preview}",
            icon = AldebexIcons.message,
            backgroundColor = c.surface,
            contentColor = c.text,
            bordered = true,
            onClick = callbacks.onMessage,
        )
    }
}

/**
 * Counts by building the full list through homeCards, so it follows the same filtering as the
 * rendered cards.
 */
internal fun homeCardCount(state: SeniorHomeState): Int = homeCards(state).size

/** Chip telling how many home cards are not shown. */
@Composable
internal fun MoreCardsChip(hidden: Int, compact: Boolean = false, onClick: () -> Unit) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val count = PersianDigits.toPersian(hidden)
    val label = "$count مورد دیگر"
    // clip comes before background so that the fill is circular. The min height and width keep at
    // least a minTarget touch area even for a one-digit count. padding is applied last, so it sits
    // inside the clickable area.
    Row(
        modifier = Modifier
            .heightIn(min = t.minTarget)
            .widthIn(min = t.minTarget)
            .clip(CircleShape)
            .background(c.surfaceVariant)
            .border(c.borderWidth, c.border, CircleShape)
            .aldebexClickable(
                label = label,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) { contentDescription = label }
            .padding(horizontal = if (compact) 12.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The icon has no description because the merged semantics on the Row already supply the
        // label.
        Icon(
            imageVector = AldebexIcons.alert,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = c.accent,
        )
        Spacer(Modifier.width(6.dp))
        // The compact chip draws only the count; the semantics keep the full label.
        Text(text = if (compact) count else label, color = c.text, maxLines = 1, style = t.type.body)
    }
}
