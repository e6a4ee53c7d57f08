package app.aldebex.designsystem.home

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import app.aldebex.designsystem.theme.AldebexTheme

/** 가능한 한 가로 1열, 한 줄에 안 들어가면 세로 스택으로 자연 감속한다. */
@Composable
internal fun NoticeChoices(notice: HomeNotice, callbacks: SeniorHomeCallbacks) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val choices = notice.choices
    val body = t.type.body
    // Width in px of the widest choice label, measured on a single line.
    val widestLabelPx = remember(choices, body, density) {
        // Empty choices give 0 rather than throwing.
        choices.maxOfOrNull {
            // Measured without wrapping, so the width is the label's full one-line length.
            measurer.measure(it.label, body, softWrap = false, maxLines = 1).size.width
        } ?: 0
    }
    // Passing this scope hands its max width to the content, to compare against widestLabelPx.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        NoticeChoicesContent(notice, density, widestLabelPx, t, c, callbacks)
    }
}
