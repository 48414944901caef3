/*
 * Builds a coroutine block that cancels the request tracked by requestJob when it runs offline;
 * online runs do nothing.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun CalendarEventSuggestionCancelEffect(
    online: Boolean,
    requestJob: MutableState<Job?>
): suspend CoroutineScope.() -> Unit = {
    if (!online) {
        cancelRequest(requestJob)
    }
}
