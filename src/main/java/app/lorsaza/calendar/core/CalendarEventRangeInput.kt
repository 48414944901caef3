/*
 * Holds start and end as strings, with an edited set defaulting to empty.
 */
package app.lorsaza.calendar.core

data class CalendarEventRangeInput(
    val start: String,
    val end: String,
    val edited: Set<String> = emptySet(),
)
