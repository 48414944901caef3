/*
 * Serializable scope record whose challenge and display default to null when absent.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

@Serializable
private data class CalendarParentAttempt(
    val scope: String,
    val challenge: ParentChallenge? = null,
    val display: CalendarPendingDisplay? = null,
)
