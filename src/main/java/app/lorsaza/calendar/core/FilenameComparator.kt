/*
 * Orders records by filename, ignoring case: "A.png" and "b.png" compare as "a.png" before
 * "b.png".
 */
package app.lorsaza.calendar.core

import java.util.Comparator
import kotlinx.serialization.json.jsonPrimitive

private class FilenameComparator : Comparator<CalendarRecord> {
override fun compare(a: CalendarRecord, b: CalendarRecord): Int {
    // A missing filename becomes empty, so it sorts first.
    val aName = a.data["filename"]?.jsonPrimitive?.content.orEmpty().lowercase()

    val bName = b.data["filename"]?.jsonPrimitive?.content.orEmpty().lowercase()

    return compareValues(
        aName,
        bName
    )
}
}
