/*
 * Collects login-state booleans: every value schedules or cancels periodic background work, but
 * only a real change after the first value rebuilds the realtime path, restarting it on login
 * while in the foreground or wiping local data on logout.
 */
package app.aldebex.family.sync

import app.aldebex.family.data.repo.MediaRepository
import app.aldebex.family.data.repo.SessionRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * ログイン状態の変化に合わせてバックグラウンド回収と監視経路を切り替え、
 * ログアウト時は端末内のデータを消す。
 */
internal class SessionLoggedCollector(
    private val engine: SyncEngine,
    private val previous: Ref.ObjectRef<Boolean?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // ログイン中のみ定期回収、ログアウトで解除。
        val work = engine.background
        if (value) work.schedule() else work.cancel()
        val was = previous.element
        previous.element = value
        // The first value (was is null) and repeated values only touch scheduling, so startup
        // never clears local data.
        if (was == null || was == value) return
        // 監視経路を作り直す。
        engine.backend.stopRealtime()
        if (value) {
            if (engine.isForeground()) engine.backend.startRealtime()
            return
        }
        // ログアウト時は端末内のデータを消す（失敗しても続ける）
        runCatching { engine.session.clearLocal() }
        runCatching { engine.media.clear() }
        engine.timeline.forgetAll()
        engine.commands.forgetAll()
        engine.sos.forgetAll()
    }
}
