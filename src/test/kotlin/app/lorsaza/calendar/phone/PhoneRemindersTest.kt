package app.lorsaza.calendar.phone

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.lorsaza.calendar.core.Vault
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import app.lorsaza.calendar.stubs.CalendarHostRunner
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** R1 and R2 from the phone's start: what signing in plans and schedules, run as Android runs it. */
@RunWith(CalendarHostRunner::class)
class PhoneRemindersTest {
    private val backend = CalendarBackendStandIn()
    private val email = "ana@example.com"
    private val account = backend.state.seedHousehold(email)

    @get:Rule(order = 0) val server = object : ExternalResource() {
        override fun before() {
            backend.start()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "app.lorsaza.calendar.phone.androidx-startup")
        }
        override fun after() = backend.close()
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun signIn() {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Send code")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput(email)
        rule.onNodeWithText("Send code").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Check your inbox")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Sign in").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Send code") or hasText("Sign in")).fetchSemanticsNodes().isEmpty() }
    }

    // The alarm armed at sign-in goes off through the receiver the phone's manifest declares and posts the reminder.
    @Test
    fun r1TheReminderPlannedAtSignInIsPostedWhenItsAlarmGoesOff() {
        val start = Instant.now().plus(Duration.ofMinutes(10)).plusSeconds(2).truncatedTo(ChronoUnit.SECONDS)
        val wall = LocalDateTime.ofInstant(start, ZoneId.of("Europe/Berlin"))
        val event = backend.state.seedEvent(account.householdId, "Dentist", wall, wall.plusHours(1))
        backend.state.seedRecord(account.householdId, "event", JsonObject(event.data + ("reminders" to JsonArray(listOf(JsonPrimitive(10))))), event.id)
        signIn()
        val alarms = shadowOf(rule.activity.getSystemService(AlarmManager::class.java))
        rule.waitUntil(10_000) { alarms.peekNextScheduledAlarm() != null }
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(start.minus(Duration.ofMinutes(10)).toEpochMilli(), alarm.triggerAtTime)
        while (System.currentTimeMillis() < alarm.triggerAtTime) Thread.sleep(50)
        alarms.fireAlarm(alarm)
        val notifications = rule.activity.getSystemService(NotificationManager::class.java)!!
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); notifications.activeNotifications.isNotEmpty() }
        assertEquals("Dentist", notifications.activeNotifications.single().notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    // WorkManager runs the sync scheduled at sign-in; once the backend refuses the session, its next run signs out.
    @Test
    fun r2TheWorkerScheduledAtSignInSyncsAndA401SignsOut() {
        signIn()
        val work = WorkManager.getInstance(rule.activity)
        val info = { work.getWorkInfosForUniqueWork("calendar-background-sync").get().single() }
        val enqueued = info().nextScheduleTimeMillis
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); info().nextScheduleTimeMillis > enqueued + Duration.ofMinutes(30).toMillis() }
        assertEquals(WorkInfo.State.ENQUEUED, info().state)
        synchronized(backend.state) { backend.state.sessions.clear(); backend.state.refreshable.clear() }
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61)); Vault(rule.activity).get("session") == null }
    }
}
