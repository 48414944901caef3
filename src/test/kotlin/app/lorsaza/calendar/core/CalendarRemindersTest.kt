package app.lorsaza.calendar.core

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, failing after ten seconds with [what] and [detail]. */
internal fun await(what: String, detail: () -> Any? = { "" }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what ${detail()}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** R1 reminders and R2 background sync, from a signed-in model against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CalendarRemindersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val backend = CalendarBackendStandIn().start()
    private val email = "ana@example.com"
    private val account = backend.state.seedHousehold(email)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    // The host starts the manifest's providers; WorkManager initializes itself in one of them.
    @Before fun host() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.lorsaza.calendar.display.androidx-startup")
    }

    @After fun stop() = backend.close()

    private fun signIn(): CalendarModel {
        val model = CalendarModel(app)
        model.sendCode(email) {}
        await("the sign-in code") { backend.state.otpCode(email) != null }
        model.signIn(email, backend.state.otpCode(email)!!)
        await("the household") { model.state.value.snapshot != null }
        return model
    }

    // An event at [start] whose reminder comes [minutes] before it.
    private fun seedEvent(title: String, start: Instant, minutes: Int) {
        val wall = LocalDateTime.ofInstant(start, ZoneId.of("Europe/Berlin"))
        val event = backend.state.seedEvent(account.householdId, title, wall, wall.plusHours(1))
        backend.state.seedRecord(account.householdId, "event", JsonObject(event.data + ("reminders" to JsonArray(listOf(JsonPrimitive(minutes))))), event.id)
    }

    @Test
    fun aTenMinuteReminderIsPostedAtItsTimeSnoozedDismissedAndRestoredAfterBoot() {
        val start = Instant.now().plus(Duration.ofMinutes(10)).plusSeconds(3).truncatedTo(ChronoUnit.SECONDS)
        seedEvent("Dentist", start, 10)
        seedEvent("Piano", start, 10)
        signIn()
        val planned = start.minus(Duration.ofMinutes(10)).toEpochMilli()
        await("the reminder alarm") { alarms.peekNextScheduledAlarm() != null }
        assertEquals(planned, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        assertTrue(notifications.activeNotifications.isEmpty())

        // The alarm goes off at the planned time: both reminders are posted, with a snooze action.
        while (System.currentTimeMillis() < planned) Thread.sleep(50)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        await("the notifications") { notifications.activeNotifications.size == 2 }
        val posted = notifications.activeNotifications.associateBy { it.notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString() }
        assertNull(alarms.peekNextScheduledAlarm())

        // Snoozing one re-arms the alarm ten minutes on; dismissing the other clears it for good.
        val snoozedAt = System.currentTimeMillis()
        posted.getValue("Dentist").notification.actions.single().actionIntent.send()
        posted.getValue("Piano").notification.deleteIntent.send()
        await("snooze and dismiss") { notifications.activeNotifications.isEmpty() && alarms.peekNextScheduledAlarm() != null }
        val snooze = alarms.peekNextScheduledAlarm()!!.triggerAtTime
        assertTrue(snooze - snoozedAt in 600_000L..605_000L)

        // A reboot loses the alarm; the boot broadcast arms it again.
        alarms.nextScheduledAlarm
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        await("the restored alarm") { alarms.peekNextScheduledAlarm() != null }
        assertEquals(snooze, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    // What CalendarSyncWorker runs: a pass for the signed-in account pulls the household, and a
    // pass the backend refuses (401) signs out.
    @Test
    fun aBackgroundPassPullsAndARefusedSessionSignsOut() {
        signIn()
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("calendar-background-sync").get().single().state)
        val worker = CalendarModel(app)
        val pulls = { backend.state.requests().count { it.startsWith("POST households/${account.householdId}/sync") } }
        val before = pulls()
        assertTrue(runBlocking { worker.runBackgroundSync(account.userId) })
        assertEquals(before + 1, pulls())

        // The backend no longer knows the session, nor its refresh token.
        synchronized(backend.state) { backend.state.sessions.clear(); backend.state.refreshable.clear() }
        assertTrue(runBlocking { worker.runBackgroundSync(account.userId) })
        assertNull(Vault(app).get("session"))
        assertNull(worker.backgroundScope())
    }
}
