/*
 * Turns the quick event editor's Compose state holders into calendar data and keeps their date
 * range consistent. quickEventData reads every field and merges CalendarPhoneMath.quickData output
 * with category keys, and quickEventDraft wraps that in a CalendarDraft tagged as a quick draft.
 * chooseQuickDateField sends one date or time change through CalendarEventRangePolicy and writes
 * the adjusted range back into the same states. All-day end dates are kept inclusive in state but
 * handed to the policy as exclusive, one day later. quickEventDateButton shows a localized date
 * and opens a picker for it.
 */
package app.lorsaza.calendar.core

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Readers and writers for the quick event editor's field states.
private fun readEditedFields(state: MutableState<Set<String>>): Set<String> = state.value
private fun readSummary(state: MutableState<String>): String = state.value
private fun readTitle(state: MutableState<String>): String = state.value
private fun readStartDate(state: MutableState<String>): String = state.value
private fun readAllDay(state: MutableState<Boolean>): Boolean = state.value
/**
 * Writers exist only for all-day and the toggle here; the other fields are read-only in this file.
 */
private fun writeAllDay(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readEndDate(state: MutableState<String>): String = state.value
private fun readStartTime(state: MutableState<String>): String = state.value
private fun readEndTime(state: MutableState<String>): String = state.value
private fun readLocation(state: MutableState<String>): String = state.value
private fun readTags(state: MutableState<List<String>>): List<String> = state.value
private fun readNote(state: MutableState<String>): String = state.value
private fun readCategoryId(state: MutableState<String?>): String? = state.value
private fun readToggle(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The category entries are added with Map.plus, so they replace any keys of the same name from
 * quickData. A null manualCategoryId gives categoryMode "automatic", categoryId JsonNull and
 * category "". An id with no matching entry in calendarCategories also leaves category as "".
 */
internal fun quickEventData(snapshot: Snapshot, calendarCategories: List<CalendarCategoryAppearance>, title: MutableState<String>, startDate: MutableState<String>, endDate: MutableState<String>, startTime: MutableState<String>, endTime: MutableState<String>, allDay: MutableState<Boolean>, location: MutableState<String>, tags: MutableState<List<String>>, manualCategoryId: MutableState<String?>, includeDefaultCategory: Boolean = true): JsonObject = JsonObject(CalendarPhoneMath.quickData(readTitle(title), readStartDate(startDate), readEndDate(endDate), readStartTime(startTime), readEndTime(endTime), readAllDay(allDay), snapshot.household.timeZone, readLocation(location), readTags(tags), includeDefaultCategory) + mapOf("categoryMode" to JsonPrimitive(if (readCategoryId(manualCategoryId) == null) "automatic" else "manual"), "categoryId" to (readCategoryId(manualCategoryId)?.let(::JsonPrimitive) ?: JsonNull), "category" to JsonPrimitive(calendarCategories.firstOrNull { it.id == readCategoryId(manualCategoryId) }?.title ?: "")))
/**
 * Category data is built with includeDefaultCategory set to false. The start date string is passed
 * through unparsed, and Instant.now() stamps the draft in ISO-8601 UTC. The metadata object marks
 * the draft as quick and copies the current set of edited date fields as a JSON string array.
 */
private fun quickEventDraft(
    quickDraftId: String,
    timeZone: String,
    endpointId: String,
    snapshot: Snapshot,
    calendarCategories: List<CalendarCategoryAppearance>,
    title: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    startTime: MutableState<String>,
    endTime: MutableState<String>,
    allDay: MutableState<Boolean>,
    location: MutableState<String>,
    tags: MutableState<List<String>>,
    manualCategoryId: MutableState<String?>,
    editedDateFields: MutableState<Set<String>>,
): CalendarDraft = CalendarDraft(quickDraftId, "event", null, 0, null, quickEventData(snapshot, calendarCategories, title, startDate, endDate, startTime, endTime, allDay, location, tags, manualCategoryId, false), "series", readStartDate(startDate), timeZone, endpointId, Instant.now().toString(), buildJsonObject { put("quick", true); put("editedDateFields", JsonArray(readEditedFields(editedDateFields).map(::JsonPrimitive))) })

/**
 * Discarding is left to the model by draft id, and onCancel is forwarded to it unchanged.
 */
private fun cancelQuickEvent(model: CalendarModel, quickDraftId: String, onCancel: () -> Unit) {
    model.discardDraft(quickDraftId, onCancel)
}

private fun chooseQuickDateField(
    allDay: MutableState<Boolean>,
    startDate: MutableState<String>,
    startTime: MutableState<String>,
    endDate: MutableState<String>,
    endTime: MutableState<String>,
    editedDateFields: MutableState<Set<String>>,
    field: String,
    value: String,
) {
    // For a timed event the policy gets "dateTtime" strings. For an all-day event it gets bare
    // dates, and the end is pushed one day later to make it exclusive: an inclusive end D becomes
    // D+1. LocalDate.parse throws if the end date is not an ISO date.
    val result = CalendarEventRangePolicy.choose(CalendarEventRangeInput(if (readAllDay(allDay)) readStartDate(startDate) else "${readStartDate(startDate)}T${readStartTime(startTime)}", if (readAllDay(allDay)) LocalDate.parse(readEndDate(endDate)).plusDays(1).toString() else "${readEndDate(endDate)}T${readEndTime(endTime)}", readEditedFields(editedDateFields)), field, value, readAllDay(allDay))
    writeEditedFields(editedDateFields, result.edited)
    // take(10) keeps the yyyy-MM-dd prefix of the policy's start, whether or not it has a time
    // part.
    writeStartDate(startDate, result.start.take(10))
    // For all-day events the exclusive end is turned back to inclusive by subtracting the day
    // added above.
    writeEndDate(endDate, if (readAllDay(allDay)) LocalDate.parse(result.end).minusDays(1).toString() else result.end.take(10))
    // Times are written only for timed events. substringAfter returns the whole string when no 'T'
    // is present.
    if (!readAllDay(allDay)) { writeStartTime(startTime, result.start.substringAfter('T')); writeEndTime(endTime, result.end.substringAfter('T')) }
}

@Composable
private fun quickEventDateButton(context: Context, label: String, value: String, onValue: (LocalDate) -> Unit) {
    val presentation = LocalCalendarPresentation.current
    // Throws if value is not an ISO yyyy-MM-dd date.
    val date = LocalDate.parse(value)
    // The button text pairs the label with the date in MEDIUM style for the presentation locale
    // tag, and the picker opens on the current date.
    OutlinedButton(onClick = { openDatePicker(context, date, onValue, presentation) }, modifier = Modifier.fillMaxWidth().semantics { contentDescription = label }) { Text("$label · ${date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.forLanguageTag(presentation.locale)))}") }
}
