/*
 * Pairs an Occurrence with integer start, end and lane values; data-class equality compares all
 * four.
 */
package app.lorsaza.calendar.core

data class CalendarCardTimelineSlot(
  val event: Occurrence,
  val start: Int,
  val end: Int,
  val lane: Int
)
