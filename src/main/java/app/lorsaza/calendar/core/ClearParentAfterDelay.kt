/*
 * Clears the parent after a delay unless the parent generation changed meanwhile.
 */
package app.lorsaza.calendar.core

import kotlinx.coroutines.delay

internal suspend fun CalendarModel.clearParentAfterDelay(duration: Long, epoch: Int) {
    delay(duration)
    if (epoch != parentGeneration) return
    clearParent(true)
}
