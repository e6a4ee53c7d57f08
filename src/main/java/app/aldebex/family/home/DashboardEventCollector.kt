/*
 * Turns each dashboard event into a side effect: navigation events call the matching DashboardNav
 * callback, Dial opens the system dialer, AskPhone and Explain write into MutableState holders the
 * caller owns, and Message shows a snackbar. When passed to a flow's collect, it handles events
 * one by one, so a Message holds back later events until its snackbar is dismissed.
 */
package app.aldebex.family.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.aldebex.family.core.UiText
import app.aldebex.family.core.resolve
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * ダッシュボードのイベントを購読して副作用（通話・遷移・スナックバー）に変える。
 *
 * 状態（askPhone / explain）は呼び出し側が保持し、
 * 本クラスは「イベントが来たら状態を書き換えるだけ」。
 */
class DashboardEventCollector(
    private val scope: CoroutineScope,
    private val nav: DashboardNav,
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val askPhone: MutableState<Pair<String, String>?>,
    private val explain: MutableState<UiText?>,
) : FlowCollector<DashboardEvent> {
    override suspend fun emit(value: DashboardEvent) {
        when (value) {
            is DashboardEvent.OpenMap -> nav.map()
            is DashboardEvent.OpenPhoto -> nav.photo(value.seniorId)
            is DashboardEvent.OpenVoice -> nav.voice(value.seniorId)
            is DashboardEvent.Dial -> scope.runCatching {
                // A failure such as no activity handling ACTION_DIAL is caught and dropped; scope
                // is only the receiver here, and nothing is launched on it.
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${value.phone}")))
            }
            is DashboardEvent.AskPhone -> askPhone.value = value.seniorId to value.name
            is DashboardEvent.Explain -> explain.value = value.text
            is DashboardEvent.Message -> snackbar.showSnackbar(value.text.resolve(context))
        }
    }
}
