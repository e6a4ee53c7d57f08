/*
 * Builds the scrollable body of a debug settings screen as a column of cards, and in a release
 * build shows only a notice string. The first two cards hand their contents to
 * debugFamilyCardContent and debugDemoCardContent, which receive the container, scope, snackbar
 * and state holders this function was given. The third card holds two background-poll buttons. One
 * hands the Context to FamilyPollWorker.pollNow. The other launches debugPollSnackbar in the
 * caller's coroutine scope, so that work lasts only as long as the scope does.
 */
package app.aldebex.family.settings

import app.aldebex.family.data.settings.FamilySettings
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.aldebex.family.AppContainer
import app.aldebex.family.BuildConfig
import app.aldebex.family.R
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.LiveState
import app.aldebex.family.data.settings.SyncMarkers
import app.aldebex.family.sync.FamilyPollWorker
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.SecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun debugScreenContent(
    url: MutableState<String>,
    c: AppContainer,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    context: Context,
    live: State<LiveState>,
    markers: State<SyncMarkers>,
    demo: DemoControls?,
    settings: State<FamilySettings>,
    pad: PaddingValues,
) {
    // Modifier order matters here: pad is applied outside the scroll container, so that inset
    // stays fixed, while the later 16 dp padding sits inside the scrolled content and moves with
    // it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(pad)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Debug tools are only available in debug builds.
        if (!BuildConfig.DEBUG) {
            Text(stringResource(R.string.debug_release))
            // This leaves only the Column's content lambda, so in release none of the cards below
            // are composed, but the column's padding and scroll still wrap the notice.
            return@Column
        }
        FamilyCard(Modifier.fillMaxWidth()) {
            // The same container, scope, snackbar and state holders are passed through unchanged,
            // so the card reads the same live and markers values this screen was given.
            debugFamilyCardContent(url, c, scope, snackbar, context, live, markers)
        }
        FamilyCard(Modifier.fillMaxWidth()) {
            // demo may be null and is forwarded as is, and this passes the card's content receiver
            // on to the callee.
            debugDemoCardContent(demo, scope, c, settings, this)
        }
        FamilyCard(Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.debug_background),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = stringResource(R.string.debug_background_body),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val pollNowLabel = stringResource(R.string.debug_poll_now)
                // Keying on context keeps one lambda instance across recompositions and rebuilds
                // it only when the Context changes.
                val onPollNow: () -> Unit = remember(context) {
                    { FamilyPollWorker.pollNow(context) }
                }
                // Both buttons take weight 1f, so they split the row width equally.
                SecondaryButton(pollNowLabel, onPollNow, Modifier.weight(1f))
                val pollInlineLabel = stringResource(R.string.debug_poll_inline)
                // All four captured values are keys, so if any of them changes the lambda is
                // rebuilt rather than keeping the old references.
                val onPollInline: () -> Unit = remember(scope, c, snackbar, context) {
                    { debugPollInline(scope, c, snackbar, context) }
                }
                SecondaryButton(pollInlineLabel, onPollInline, Modifier.weight(1f))
            }
        }
    }
}

private fun debugPollInline(
    scope: CoroutineScope,
    c: AppContainer,
    snackbar: SnackbarHostState,
    context: Context,
) {
    // launch returns at once, so the click handler never waits on the poll, and cancelling scope
    // cancels the poll with it.
    scope.launch { debugPollSnackbar(c, snackbar, context) }
}
