/*
 * A suspending scope extension that just awaits model.loadHolidaySources().
 */
package app.lorsaza.calendar.core

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.loadHolidaySourcesInScope(model: CalendarModel) {
    model.loadHolidaySources()
}
