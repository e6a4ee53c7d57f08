/*
 * Runs the family poll in the background through WorkManager. The companion enqueues a 15-minute
 * periodic request and replaceable one-off requests under two unique names, and both wait for a
 * connected network. Each run asks the app container's sync to poll and notify, and a false result
 * becomes a retry with exponential backoff.
 */
package app.aldebex.family.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.aldebex.family.FamilyApp
import java.util.concurrent.TimeUnit

/**
 * Background poll through WorkManager: a periodic poll and one-off polls,
 * both requiring a connected network.
 */
class FamilyPollWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as? FamilyApp)?.container
            ?: return Result.success() // not a FamilyApp — skip, no retry
        val ok = container.sync.pollAndNotify()
        // A failed poll is retried with backoff.
        return if (ok) Result.success() else Result.retry()
    }

    companion object {
        const val PERIODIC = "aldebex-family-poll"
        /**
         * With these unique names there is at most one periodic poll and one pending one-off poll,
         * and cancel clears both by name.
         */
        const val NOW = "aldebex-family-poll-now"

        /**
         * Both requests share these constraints, so neither runs until the device has a connected
         * network.
         */
        private val connected = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** The periodic background poll; an already scheduled one is kept. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<FamilyPollWorker>(
                repeatInterval = 15, // minutes — the WorkManager floor
                repeatIntervalTimeUnit = TimeUnit.MINUTES,
            )
                .setConstraints(connected)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            // With KEEP, calling schedule again does not restart an existing periodic timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /** One-off poll, replacing any pending one. */
        fun pollNow(context: Context) {
            // Backoff starts at 30 seconds here, against one minute for the periodic poll.
            val request = OneTimeWorkRequestBuilder<FamilyPollWorker>()
                .setConstraints(connected)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels a one-off poll that is still pending and enqueues this one, so a
            // burst of requests collapses into a single run.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).let {
                it.cancelUniqueWork(PERIODIC)
                it.cancelUniqueWork(NOW)
            }
        }
    }
}
