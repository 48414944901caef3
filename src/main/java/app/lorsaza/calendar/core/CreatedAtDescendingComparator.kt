/*
 * Orders records newest first by createdAt, falling back to updatedAt when it is absent or JSON
 * null; it mirrors the ascending comparator with the arguments reversed.
 */
package app.lorsaza.calendar.core

import java.util.Comparator
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

private class CreatedAtDescendingComparator : Comparator<CalendarRecord> {
override fun compare(a: CalendarRecord, b: CalendarRecord): Int {
    val aDate = a.data["createdAt"]?.jsonPrimitive?.contentOrNull ?: a.updatedAt

    val bDate = b.data["createdAt"]?.jsonPrimitive?.contentOrNull ?: b.updatedAt

    // Swapped operands give newest-first order
    return compareValues(
        bDate,
        aDate
    )
}
}
