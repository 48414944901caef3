/*
 * Pairs an occurrence with integer start, end and lane values: one positioned event of the display
 * timeline.
 */
package app.lorsaza.calendar.display

import app.lorsaza.calendar.core.Occurrence

internal data class DisplayEventSlot(
    val event: Occurrence,
    val start: Int,
    val end: Int,
    val lane: Int,
)
