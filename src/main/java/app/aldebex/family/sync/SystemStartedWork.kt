/*
 * Builds a WorkManager configuration whose runnable scheduler ignores every runnable handed to it,
 * so none of them is ever run.
 */
package app.aldebex.family.sync

import androidx.work.Configuration
import androidx.work.RunnableScheduler

/**
 * 渡された Runnable を何も実行しない RunnableScheduler と、それを使う WorkManager の設定。
 */
object SystemStartedWork : RunnableScheduler {
    override fun scheduleWithDelay(delayInMillis: Long, runnable: Runnable) = Unit
    override fun cancel(runnable: Runnable) = Unit
    fun configuration(): Configuration =
        Configuration.Builder().setRunnableScheduler(this).build()
}
