/*
 * The event suggestion an event editor offers: a note (typed, or dictated through
 * CalendarVoiceInput) and an optional screenshot go to the backend's assistant, whose draft the
 * editor takes through apply. Closing cancels a request still running and empties the panel; going
 * offline cancels it too.
 */
package app.lorsaza.calendar.core

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun CalendarEventSuggestion(model: CalendarModel, state: CalendarState, apply: (AiEventDraft) -> Unit) {
    // With no household in the snapshot nothing is drawn at all, not even the button that opens
    // the panel.
    val family = state.snapshot?.household?.id ?: return
    val locale = LocalCalendarPresentation.current.locale
    val scope = rememberCoroutineScope()
    // Non-null exactly while a request is held, so it serves as the busy flag that disables the
    // panel's inputs; cancelRequest sets it back to null.
    val requestJob = remember { mutableStateOf<Job?>(null) }
    val open = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    val screenshot = remember { mutableStateOf<Uri?>(null) }
    val result = remember { mutableStateOf<AiEventDraft?>(null) }
    val message = remember { mutableStateOf("") }
    val close = remember { CloseCalendarEventSuggestion(requestJob, open, text, screenshot, result, message) }
    // Keyed on state.offline, so the effect starts over each time the connection state flips.
    LaunchedEffect(state.offline, block = CalendarEventSuggestionCancelEffect(!state.offline, requestJob))
    // A cancelled pick delivers a null uri, which leaves any earlier screenshot in place.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { screenshot.value = it } }
    // A closed panel shows only the button, disabled while offline, and none of the controls below
    // are composed.
    if (!open.value) {
        OutlinedButton(onClick = { open.value = true }, enabled = !state.offline) { Text(calendarText("Suggest event")) }
        return
    }
    val busy = requestJob.value != null
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Any edit of the note also clears a draft already shown.
        CalendarTextField(text.value, { text.value = it; result.value = null }, calendarText("Event"), singleLine = false, enabled = !busy)
        TextButton(onClick = { pick.launch("image/*") }, enabled = !busy) { Text(screenshot.value?.lastPathSegment ?: calendarText("Use photo")) }
        CalendarVoiceInput(enabled = !busy, request = CalendarEventSuggestionTranscriber(model, family, locale)) { text.value = it }
        // Sending needs a non-blank note or a screenshot. The old message and draft are cleared
        // before launch, and the new job is stored so busy turns true at once.
        Button(
            enabled = !busy && (text.value.isNotBlank() || screenshot.value != null),
            onClick = {
                message.value = ""
                result.value = null
                requestJob.value = scope.launch(block = CalendarEventSuggestionJob(model, family, text.value.trim(), locale, screenshot.value, result, message, requestJob))
            },
            content = CalendarEventSuggestionButtonLabel(busy),
        )
        result.value?.let { draft ->
            Text("${draft.title} · ${CalendarPresentationPolicy.civilDate(draft.start, locale)} ${draft.start.substringAfter('T', "").take(5)}")
            // The draft goes to the editor first, then close resets the panel.
            Button(onClick = { apply(draft); close() }) { Text(calendarText("Use suggestion")) }
        }
        if (message.value.isNotEmpty()) Text(calendarText(message.value))
        TextButton(onClick = close) { Text(calendarText("Cancel")) }
    }
}

/**
 * A null job makes cancel a no-op; either way the state ends null, so busy becomes false.
 */
internal fun cancelRequest(requestJob: MutableState<Job?>) {
    requestJob.value?.cancel()
    requestJob.value = null
}

internal fun closeCalendarEventSuggestion(
    requestJob: MutableState<Job?>,
    open: MutableState<Boolean>,
    text: MutableState<String>,
    screenshot: MutableState<Uri?>,
    result: MutableState<AiEventDraft?>,
    message: MutableState<String>,
) {
    // The request is cancelled before any field is cleared, and every field is reset, so reopening
    // starts empty.
    cancelRequest(requestJob)
    open.value = false
    text.value = ""
    screenshot.value = null
    result.value = null
    message.value = ""
}
