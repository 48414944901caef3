package app.lorsaza.calendar.phone

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** R1 from the phone's start: the reminders signing in plans, as Android's alarm and notification services run them. */
class PhoneRemindersTest : PhoneStartTest() {
    private val account = backend.state.seedHousehold(email)

    // The alarm armed at sign-in goes off through the receiver the phone's manifest declares and posts the reminder.
    @Test
    fun r1TheReminderPlannedAtSignInIsPostedWhenItsAlarmGoesOff() {
        // The reminder falls due a little after sign-in, which takes a few seconds.
        val start = Instant.now().plus(Duration.ofMinutes(10)).plusSeconds(10).truncatedTo(ChronoUnit.SECONDS)
        val wall = LocalDateTime.ofInstant(start, ZoneId.of("Europe/Berlin"))
        val event = backend.state.seedEvent(account.householdId, "Dentist", wall, wall.plusHours(1))
        backend.state.seedRecord(account.householdId, "event", JsonObject(event.data + ("reminders" to JsonArray(listOf(JsonPrimitive(10))))), event.id)
        signIn()
        val alarms = shadowOf(rule.activity.getSystemService(AlarmManager::class.java))
        // The model's steps resume on the main looper, which Robolectric runs only when asked.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); alarms.peekNextScheduledAlarm() != null }
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(start.minus(Duration.ofMinutes(10)).toEpochMilli(), alarm.triggerAtTime)
        rule.waitUntil(20_000) { System.currentTimeMillis() >= alarm.triggerAtTime }
        alarms.fireAlarm(alarm)
        val notifications = rule.activity.getSystemService(NotificationManager::class.java)!!
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); notifications.activeNotifications.isNotEmpty() }
        assertEquals("Dentist", notifications.activeNotifications.single().notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
