package app.lorsaza.calendar.phone

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.Looper
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.SystemJobScheduler
import androidx.work.impl.background.systemjob.SystemJobService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** R2 from the phone's start: the sync signing in schedules, run as the JobScheduler runs WorkManager's jobs. */
class PhoneBackgroundSyncTest : PhoneStartTest() {
    private val account = backend.state.seedHousehold(email)

    // Signing in enqueues the hourly, network-bound sync as unique work; WorkManager hands it to the
    // JobScheduler, and the job it starts pulls the household.
    @Test
    fun r2SigningInSchedulesTheHourlySyncWhoseJobPullsTheHousehold() {
        signIn()
        val work = WorkManager.getInstance(rule.activity)
        val info = work.getWorkInfosForUniqueWork("calendar-background-sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(Duration.ofHours(1).toMillis(), info.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
        // WorkManager keeps its jobs in a JobScheduler namespace of its own (Android 14 and later).
        val system = WorkManagerImpl.getInstance(rule.activity).schedulers.filterIsInstance<SystemJobScheduler>().single()
        val job = ReflectionHelpers.getField<JobScheduler>(system, "mJobScheduler").allPendingJobs.single()
        assertNotNull(job.requiredNetwork)

        val pulls = { backend.state.requests().count { it.startsWith("POST households/${account.householdId}/sync") } }
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); pulls() == 1 }
        // The system starts the job once a network is there.
        val parameters = JobParameters(null, "androidx.work.systemjobscheduler", job.id, job.extras, Bundle(), null, 0, false, false, false, null, null, null)
        Robolectric.buildService(SystemJobService::class.java).create().get().onStartJob(parameters)
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); pulls() == 2 }
        // The pass is done, so the work waits for its next period.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            work.getWorkInfoById(info.id).get()!!.let { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis - System.currentTimeMillis() > Duration.ofMinutes(59).toMillis() }
        }
    }
}
