/*
 * Orders records oldest first by their createdAt field, using updatedAt when createdAt is absent
 * or JSON null.
 */
package app.lorsaza.calendar.core

import java.util.Comparator
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

private class CreatedAtComparator : Comparator<CalendarRecord> {
override fun compare(a: CalendarRecord, b: CalendarRecord): Int {
    // contentOrNull turns a JSON null into null, which triggers the fallback.
    val aDate = a.data["createdAt"]?.jsonPrimitive?.contentOrNull ?: a.updatedAt

    val bDate = b.data["createdAt"]?.jsonPrimitive?.contentOrNull ?: b.updatedAt

    return compareValues(
        aDate,
        bDate
    )
}
}
