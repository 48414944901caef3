/*
 * Builds the coroutine body for one suggestion request. It asks the model for a draft, stores the
 * draft or a user message in the shared states, and finally frees the job slot. A null draft gets
 * a hint that depends on whether an image was sent.
 */
package app.lorsaza.calendar.core

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal fun CalendarEventSuggestionJob(
    model: CalendarModel,
    family: String,
    input: String,
    locale: String,
    image: Uri?,
    resultState: MutableState<AiEventDraft?>,
    messageState: MutableState<String>,
    requestJobState: MutableState<Job?>
): suspend CoroutineScope.() -> Unit = {
    try {
        val result = model.suggestEvent(
            family = family,
            input = input,
            locale = locale,
            image = image
        )
        // Checked once the call returns, so a request cancelled mid-flight throws here instead of
        // storing a stale draft.
        ensureActive()
        resultState.value = result
        if (result == null) {
            messageState.value =
                if (image != null) "Add a note to identify one event in the screenshot."
                else "Add a clear date and time for one event."
        }
    } catch (suggestionFailure: CancellationException) {
        // Rethrown so that cancellation never turns into the "unavailable" message below.
        throw suggestionFailure
    } catch (suggestionFailure: Exception) {
        ensureActive()
        val error = suggestionFailure as? CalendarAPIError
        // The image message is chosen by the API error code or by an exception already carrying
        // that text. Every other failure falls back to manual entry.
        messageState.value =
            if (error?.code == "ai_image_invalid" || suggestionFailure.message == "Choose a readable JPEG, PNG or WebP screenshot up to 2 MB.")
                "Choose a readable JPEG, PNG or WebP screenshot up to 2 MB."
            else "Event suggestions are unavailable. Enter the event manually."
    } finally {
        // Only release the slot if it still holds this request's job
        if (requestJobState.value == coroutineContext[Job]) {
            requestJobState.value = null
        }
    }
}
