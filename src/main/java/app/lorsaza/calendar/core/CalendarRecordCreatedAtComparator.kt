/*
 * Orders records by their "createdAt" data field, using updatedAt when that field is missing or
 * JSON null. The two keys are then compared by their natural ordering.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class CalendarRecordCreatedAtComparator : Comparator<CalendarRecord> {
    override fun compare(first: CalendarRecord, second: CalendarRecord): Int {
        val firstKey = first.data["createdAt"]?.jsonPrimitive?.contentOrNull ?: first.updatedAt
        val secondKey = second.data["createdAt"]?.jsonPrimitive?.contentOrNull ?: second.updatedAt
        return compareValues(firstKey, secondKey)
    }
}
