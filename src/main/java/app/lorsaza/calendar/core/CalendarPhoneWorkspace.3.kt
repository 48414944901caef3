/*
 * Shows a dialog for quickly creating a new event, either from scratch or resumed from a saved
 * draft. Form values live in remembered state seeded from the draft's JSON data and are saved back
 * as a draft shortly after each change. Setting pickerField to "start" or "end" opens a time
 * picker, whose choice goes through chooseQuickEventDateField. Save builds the event data and
 * passes it to model.mutateEvent with the same request, event and draft ids, while dismiss and
 * Cancel both go through cancelQuickEvent.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun CalendarQuickEventEditor(
    model: CalendarModel,
    state: CalendarState,
    date: String?,
    draft: CalendarDraft?,
    close: () -> Unit,
    advanced: (CalendarDraft) -> Unit,
) {
    // Nothing is drawn until the state holds a snapshot.
    val s = state.snapshot ?: return
    val context = LocalContext.current
    val timeZone = s.household.timeZone
    val data = draft?.data
    // Falls back to today in the household's zone when the given date can't be parsed.
    val initialDate = runCatching { LocalDate.parse(date) }
        .getOrDefault(CalendarZones.local(Instant.now(), timeZone).toLocalDate())
        .toString()

    // A resumed draft keeps its own ids, and a new one gets random UUIDs once, so recompositions
    // keep the same draft, request and series ids.
    val draftId = remember { draft?.id ?: UUID.randomUUID().toString() }
    val requestId = remember { draft?.requestId ?: UUID.randomUUID().toString() }
    val eventId = remember { draft?.newSeriesId ?: UUID.randomUUID().toString() }
    // When the draft stores no list of edited date fields, a resumed draft counts both start and
    // end as edited and a new one counts none.
    val editedDateFields = remember {
        mutableStateOf(
            draft?.raw?.get("editedDateFields")?.jsonArray?.map { it.jsonPrimitive.content }?.toSet()
                ?: if (draft != null) setOf("start", "end") else emptySet()
        )
    }
    val pickerField = remember { mutableStateOf<String?>(null) }
    val title = remember { mutableStateOf(data?.get("title")?.jsonPrimitive?.contentOrNull ?: "") }
    // take(10) keeps only the date part of a stored date-time string, and a new event starts on
    // the initial date.
    val from = remember { mutableStateOf(data?.get("start")?.jsonPrimitive?.content?.take(10) ?: initialDate) }
    val allDay = remember { mutableStateOf(data?.get("allDay")?.jsonPrimitive?.booleanOrNull ?: false) }
    // All-day ends are stored one day after the last day shown.
    val through = remember {
        mutableStateOf(
            data?.get("end")?.jsonPrimitive?.content?.take(10)?.let {
                // allDay is already set because it is remembered first. For example, an all-day
                // end stored as the 5th shows the 4th as the through day.
                if (allDay.value) LocalDate.parse(it).minusDays(1L).toString() else it
            } ?: from.value
        )
    }
    val start = remember {
        // A stored value with no 'T', such as a date-only all-day start, falls back to 09:00. The
        // end falls back to 10:00 in the same way.
        mutableStateOf(data?.get("start")?.jsonPrimitive?.content?.substringAfter('T', "09:00") ?: "09:00")
    }
    val end = remember {
        mutableStateOf(data?.get("end")?.jsonPrimitive?.content?.substringAfter('T', "10:00") ?: "10:00")
    }
    // Uses the draft's calendar, then the first default calendar that is not read-only, and
    // otherwise the empty string.
    val calendar = remember {
        mutableStateOf(
            data?.get("calendarId")?.jsonPrimitive?.contentOrNull
                ?: s.calendars?.firstOrNull { it.isDefault && !it.readOnly }?.id
                ?: ""
        )
    }
    val members = remember {
        mutableStateOf(data?.get("memberIds")?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList())
    }
    val error = remember { mutableStateOf("") }
    val categoryChoice = remember { mutableStateOf(data?.get("categoryId")?.jsonPrimitive?.contentOrNull) }
    val expanded = remember { mutableStateOf(false) }
    val categoryOptions = CalendarCategoryPolicy.choices(s.records, LocalCalendarPresentation.current.language)

    // Saves the draft shortly after any edited field changes.
    LaunchedEffect(
        title.value, from.value, through.value, start.value, end.value, allDay.value,
        calendar.value, members.value, categoryChoice.value, editedDateFields.value,
    ) {
        // LaunchedEffect restarts whenever a key changes, so an edit within 150 ms cancels the
        // pending save. Only the state after a pause in editing is written.
        delay(150L)
        model.saveDraft(
            s.household.id,
            quickEventDraft(
                draftId, requestId, eventId, s, categoryOptions, title, from, through,
                start, end, allDay, calendar, members, categoryChoice, editedDateFields,
            ),
        )
    }

    pickerField.value?.let { field ->
        val presentation = LocalCalendarPresentation.current
        CalendarTimePickerDialog(
            calendarText(if (field == "start") "Start time" else "End time"),
            LocalTime.parse(if (field == "start") start.value else end.value),
            presentation.twelve,
            presentation.locale,
            { pickerField.value = null },
            { time ->
                val value = (if (field == "start") from.value else through.value) + "T" + time
                // The picked time is joined to the from date for start and to the through date for
                // end before the field is applied.
                chooseQuickEventDateField(allDay, from, start, through, end, editedDateFields, field, value)
                pickerField.value = null
            },
        )
    }

    // Dismissing the dialog is handled the same way as Cancel.
    CalendarEditorDialog(
        true,
        onDismissRequest = { cancelQuickEvent(model, draftId, close) },
        title = { Text(calendarText("New event")) },
        content = {
            CalendarQuickEventForm(
                eventId, s, categoryOptions, model, advanced, title, from, through, start, end,
                allDay, calendar, members, categoryChoice, expanded, editedDateFields, context,
                pickerField, draftId, requestId, error,
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    try {
                        // Reuses the remembered requestId, eventId and draftId, and closes the
                        // dialog only through the completion callback.
                        model.mutateEvent(
                            null,
                            quickEventData(
                                s, categoryOptions, title, from, through, start, end,
                                allDay, calendar, members, categoryChoice,
                            ),
                            "series",
                            from.value,
                            false,
                            requestId,
                            eventId,
                            draftId,
                        ) { close() }
                    } catch (e: Exception) {
                        // Only exceptions thrown synchronously by building the data or calling
                        // mutateEvent reach here, and they are shown as the form's error text.
                        error.value = calendarEventValidationSource(e)
                    }
                },
                enabled = title.value.isNotBlank() && !state.busy,
            ) { Text(calendarText("Save")) }
        },
        dismissButton = {
            TextButton(
                onClick = { cancelQuickEvent(model, draftId, close) },
                enabled = !state.busy,
            ) { Text(calendarText("Cancel")) }
        },
    )
}
