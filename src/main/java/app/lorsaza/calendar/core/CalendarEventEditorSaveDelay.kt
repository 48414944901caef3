/*
 * Persists the event editor's draft for the snapshot's household after a short wait. Because delay
 * suspends cancellably, a caller that cancels and relaunches this on every edit only writes once
 * edits pause for 150 ms. All editor state is packed into one value by calendarEventEditorSaved
 * and handed to the model.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

suspend fun CalendarEventEditorSaveDelay(write: Boolean, model: CalendarModel, snapshot: Snapshot, draftId: String, slot: String, expectedRecord: MutableState<CalendarRecord?>, draft: MutableState<JsonObject>, scope: MutableState<String>, requestId: MutableState<String>, newId: MutableState<String>, classificationChanges: Map<String, Boolean>, drafts: Map<String, JsonObject>, scopeBases: Map<String, CalendarRecord?>, scopeExceptions: Map<String, List<EventException>>, scopeInputs: Map<String, JsonObject?>, editedDateFields: MutableState<Set<String>>, reset: MutableState<Boolean>, classificationChanged: MutableState<Boolean>, destinations: MutableState<Boolean>, weekdays: MutableState<String>, monthDays: MutableState<String>, months: MutableState<String>, fingerprint: MutableState<String>) {
    // With write false, nothing waits and nothing is saved.
    if (!write) return
    // Debounce draft writes.
    delay(150)
    // Nothing to keep once Save took the edit in the meantime.
    if (draft.value.toString() == fingerprint.value) return
    // The state holders are passed after the delay, so the saved draft reflects edits made while
    // waiting.
    model.saveDraft(snapshot.household.id, calendarEventEditorSaved(draftId, slot, expectedRecord, draft, scope, requestId, newId, classificationChanges, drafts, scopeBases, scopeExceptions, scopeInputs, editedDateFields, reset, classificationChanged, destinations, weekdays, monthDays, months, fingerprint, model))
}
