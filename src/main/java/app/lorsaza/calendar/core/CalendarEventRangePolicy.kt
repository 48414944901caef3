/*
 * Clock rules of the event time pickers: the hours a picker lists, and the 24-hour value of an
 * hour picked on a 12-hour clock.
 */
package app.lorsaza.calendar.core

object CalendarEventRangePolicy {
    /**
     * A 12-hour clock lists 12, 1, ..., 11 (12 stands for midnight and noon); a 24-hour clock
     * lists 0..23.
     */
    fun pickerHours(twelve: Boolean): List<Int> = if (twelve) listOf(12) + (1..11) else (0..23).toList()

    /**
     * 12 AM gives 0, 12 PM gives 12, 3 PM gives 15.
     */
    fun clockHour(hour: Int, pm: Boolean): Int = hour % 12 + if (pm) 12 else 0
}
