/*
 * Runs the app updater's check as a WorkManager background job.
 */
package app.lorsaza.calendar.core

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class CalendarUpdateWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result = try {
        CalendarAppUpdater.get(applicationContext).checkFromWorker()
        Result.success()
    } catch (error: CancellationException) {
        // Rethrown so that cancelling the job stops the work and is not turned into a retry.
        throw error
    } catch (error: Exception) {
        // Any other failure asks WorkManager to run the check again later.
        Result.retry()
    }
}
