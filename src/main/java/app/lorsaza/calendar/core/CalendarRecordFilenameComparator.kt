/*
 * Orders records by their "filename" data field, ignoring case. A missing field counts as an empty
 * name, so those records sort first.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.jsonPrimitive

class CalendarRecordFilenameComparator : Comparator<CalendarRecord> {
    override fun compare(first: CalendarRecord, second: CalendarRecord): Int {
        val firstName = first.data["filename"]?.jsonPrimitive?.content.orEmpty().lowercase()
        val secondName = second.data["filename"]?.jsonPrimitive?.content.orEmpty().lowercase()
        return compareValues(firstName, secondName)
    }
}
