/*
 * Pairs an occurrence with integer start, end and lane values, visible only within this file.
 */
package app.lorsaza.calendar.display

import app.lorsaza.calendar.core.Occurrence

private data class DisplayEventSlot(
    val event: Occurrence,
    val start: Int,
    val end: Int,
    val lane: Int,
)
