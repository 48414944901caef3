/*
 * Routes reminder broadcasts to CalendarReminders by action: deliver, or snooze and dismiss by the
 * "key" extra, which are ignored when the key is missing. Any other action restores.
 */
package app.lorsaza.calendar.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CalendarReminderReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        when (i.action) {
            "app.lorsaza.calendar.REMIND" -> CalendarReminders.deliver(c)
            "app.lorsaza.calendar.SNOOZE" -> i.getStringExtra("key")?.let { CalendarReminders.snooze(c, it) }
            "app.lorsaza.calendar.DISMISS" -> i.getStringExtra("key")?.let { CalendarReminders.dismiss(c, it) }
            else -> CalendarReminders.restore(c)
        }
    }
}
