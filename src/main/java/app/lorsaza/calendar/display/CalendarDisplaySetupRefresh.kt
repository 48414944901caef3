/*
 * Refreshes the calendar model every three seconds, waiting before the first refresh, until the
 * coroutine is cancelled.
 */
package app.lorsaza.calendar.display

import app.lorsaza.calendar.core.CalendarModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.refreshEvery3Seconds(model: CalendarModel) { while (true) { delay(3_000); model.refresh() } }
