/*
 * Shows the timeline title text with heading semantics, so accessibility services such as screen
 * readers treat it as a heading they can navigate to.
 */
package app.aldebex.family.timeline

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import app.aldebex.family.R

@Composable
fun TimelineTitle() {
    Text(
        text = stringResource(R.string.timeline_title),
        modifier = Modifier.semantics { heading() }
    )
}
