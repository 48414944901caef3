/*
 * Runs the model's background sync pass as a periodic WorkManager job for the account it was
 * scheduled under; a pass that isn't done is retried later.
 */
package app.lorsaza.calendar.core

import android.app.Application
import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Each run builds its own CalendarModel and reports the result of one background sync pass to
 * WorkManager.
 */
class CalendarSyncWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val model = CalendarModel(applicationContext as Application)
        // The scope comes from the input data set in schedule, and a failed pass returns retry so
        // WorkManager runs it again later.
        return if (model.runBackgroundSync(inputData.getString(SCOPE))) Result.success() else Result.retry()
    }

    companion object {
        private const val WORK = "calendar-background-sync"
        private const val SCOPE = "scope"

        fun schedule(context: Context, scope: String) {
            // The work repeats hourly and runs only while a network connection is available.
            val request = PeriodicWorkRequest.Builder(CalendarSyncWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(workDataOf(SCOPE to scope))
                .build()
            // The fixed unique name with UPDATE means a repeated call updates the existing job
            // with the new request, including its scope, rather than adding a second job.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, request)
        }
    }
}
