/*
 * Forwards schedule, cancel and immediate-poll requests to FamilyPollWorker, using the context
 * given at construction.
 */
package app.aldebex.family.sync

import android.content.Context

/** 実体。FamilyPollWorker に委ねる。 */
class WorkManagerBackgroundWork(private val context: Context) : BackgroundWork {
    // どの操作も例外は飲み込む。
    override fun schedule() { runCatching { FamilyPollWorker.schedule(context) } }
    override fun cancel() { runCatching { FamilyPollWorker.cancel(context) } }
    override fun pollSoon() { runCatching { FamilyPollWorker.pollNow(context) } }
}
