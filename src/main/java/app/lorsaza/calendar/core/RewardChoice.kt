/*
 * File-private pairing of a CalendarRecord with an action string.
 */
package app.lorsaza.calendar.core

private data class RewardChoice(
    val record: CalendarRecord,
    val action: String,
)
