/*
 * Holds one day with integer start and end values as an immutable value.
 */
package app.lorsaza.calendar.display

import java.time.LocalDate

data class DisplayTimeSelection(
    val day: LocalDate,
    val start: Int,
    val end: Int,
)
