/*
 * Renders one home notice either as a compact Banner or as a full colored card, depending on
 * whether it carries choices. The tone selects a background and foreground color pair from the
 * theme tokens. Only INFO, which uses the plain surface color, gets a border. Choice buttons are
 * handed to NoticeChoices with the same callbacks.
 */
package app.aldebex.designsystem.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme

/** 통지 한 건 — 선택지가 없으면 배너, 있으면 색 카드 + 큰 아이콘 + 헤딩 + 선택지. */
@Composable
internal fun NoticeCard(
    notice: HomeNotice,
    callbacks: SeniorHomeCallbacks,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    // The when has no else branch, so any new NoticeTone value must be mapped here before it
    // compiles.
    val (bg, fg) =
        when (notice.tone) {
            NoticeTone.INFO -> c.surface to c.text
            NoticeTone.ATTENTION -> c.attention to c.onAttention
            NoticeTone.SUCCESS -> c.success to c.onSuccess
            NoticeTone.DANGER -> c.danger to c.onDanger
        }
    // This alert fallback is used only by the banner; the card below falls back to the heart icon
    // instead.
    val icon = notice.icon ?: AldebexIcons.alert
    val bordered = notice.tone == NoticeTone.INFO
    if (notice.choices.isEmpty()) {
        // A non-clickable notice passes null, and a tap on a clickable one reports notice.id
        // through onNotice.
        val onClick = if (notice.clickable) ({ callbacks.onNotice(notice.id) }) else null
        Banner(notice.text, icon, bg, fg, bordered, onClick)
        // The return keeps a choiceless notice from also drawing the card.
        return
    }
    // 선택지 있음 → 색 카드: 큰 아이콘 + 헤딩 + 선택지.
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(bg)
                .let { if (notice.tone == NoticeTone.INFO) it.border(c.borderWidth, c.border, shape) else it }
                .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.semantics(mergeDescendants = true) { heading() },
        ) {
            Icon(notice.icon ?: AldebexIcons.heart, null, Modifier.size(26.dp), tint = fg)
            Spacer(Modifier.width(10.dp))
            Text(notice.text, style = t.type.title, color = fg)
        }
        NoticeChoices(notice, callbacks)
    }
}
