/*
 * A coroutine block that only asks the manager to clean its temporary files.
 */
package app.lorsaza.calendar.core

import kotlinx.coroutines.CoroutineScope

internal class CalendarLocalMediaSettingsCleanUp(
    private val manager: CalendarMediaManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.cleanTemporaryFiles()
    }
}
