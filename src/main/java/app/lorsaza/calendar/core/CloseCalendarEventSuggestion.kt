/*
 * Packs the request job, open flag, text, screenshot, result and message states into a no-argument
 * function object that can be passed wherever a () -> Unit callback is expected.
 */
package app.lorsaza.calendar.core

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class CloseCalendarEventSuggestion(
    private val requestJob: MutableState<Job?>,
    private val open: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val screenshot: MutableState<Uri?>,
    private val result: MutableState<AiEventDraft?>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Every call forwards the same held state objects, so repeated calls act on one shared
        // set.
        closeCalendarEventSuggestion(
            requestJob = requestJob,
            open = open,
            text = text,
            screenshot = screenshot,
            result = result,
            message = message
        )
    }
}
