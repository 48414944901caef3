/*
 * The full event editor that its pieces (CalendarEventEditorSaveButton, DeleteLabel, the category
 * chooser, CalendarEventRepeatFields, ReminderOffsetChips, MemberChips) extend. It edits a copy of
 * the event's data as one JSON draft: title, start and end through CalendarEventRangePolicy,
 * all-day, repeat, category, reminders and members. A recurring event is changed for one
 * occurrence, the following ones or the whole series. Edits are kept as a draft shortly after each
 * change; Save (or Confirm delete) goes through CalendarModel.mutateEvent and the outbox.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The editor's state for one event (record null: a new one) opened on recurrenceDate; a resumed
 * draft brings back its data, scope and ids. state and snapshot follow the model on every
 * composition.
 */
class CalendarEventEditor(
    val model: CalendarModel,
    state: CalendarState,
    snapshot: Snapshot,
    record: CalendarRecord?,
    recurrenceDate: String?,
    saved: CalendarDraft?,
    private val language: String,
    val onDismiss: () -> Unit,
) {
    // Observed, so that every part reads the model's latest state (busy, the cloud's copy).
    var state by mutableStateOf(state)
    var snapshot by mutableStateOf(snapshot)
    val draftId = saved?.id ?: UUID.randomUUID().toString()
    // The occurrence the editor was opened on; empty for a one-off or new event.
    val slot = saved?.recurrenceDate ?: recurrenceDate.orEmpty()
    val expectedRecord = mutableStateOf(saved?.base ?: record)
    private val recurring = expectedRecord.value?.data?.let { repeatRule(it)["frequency"]?.jsonPrimitive?.contentOrNull } .let { it != null && it != "none" }
    val scope = mutableStateOf(saved?.scope ?: if (recurring && slot.isNotEmpty()) "one" else "series")
    val draft = mutableStateOf(saved?.data ?: scopeData(scope.value))
    val requestId = mutableStateOf(saved?.requestId ?: UUID.randomUUID().toString())
    val newId = mutableStateOf(saved?.newSeriesId ?: UUID.randomUUID().toString())
    val editedDateFields = mutableStateOf(saved?.raw?.get("editedDateFields")?.jsonArray?.map { it.jsonPrimitive.content }?.toSet() ?: emptySet())
    val reset = mutableStateOf(false)
    val classificationChanged = mutableStateOf(false)
    val destinations = mutableStateOf(false)
    val weekdays = mutableStateOf(typedText(saved, "weekdays"))
    val monthDays = mutableStateOf(typedText(saved, "monthDays"))
    val months = mutableStateOf(typedText(saved, "months"))
    // What the draft held when the editor opened or was saved; autosave runs only while it differs.
    val fingerprint = mutableStateOf(draft.value.toString())
    val deleting = mutableStateOf(false)
    val error = mutableStateOf("")
    val pickingTime = mutableStateOf<String?>(null)
    val chooseCategory = mutableStateOf(false)
    // The one open row of the details (CalendarEventDetailsCard), or null.
    val expandedDetails = mutableStateOf<String?>(null)
    // The household's two-way external calendars. A new event with some to choose from is staged:
    // Next leads to the destinations step (CalendarEventEditorContent), whose Save submits it.
    val writableExternal: List<CalendarSource> get() = snapshot.calendars.orEmpty().filter { it.sourceId != null && !it.readOnly && !it.deleted }
    val staged: Boolean get() = expectedRecord.value == null && writableExternal.isNotEmpty()
    // The chosen external calendar ("" keeps the event out of them), and whether that step shows
    // the integrations instead of the list.
    val proposedSource = mutableStateOf(draft.value.text("calendarId"))
    val manageSources = mutableStateOf(false)
    // Per-scope drafts, bases, exceptions and inputs stand in the one draft above.
    val classificationChanges: Map<String, Boolean> = emptyMap()
    val drafts: Map<String, JsonObject> = emptyMap()
    val scopeBases: Map<String, CalendarRecord?> = emptyMap()
    val scopeExceptions: Map<String, List<EventException>> = emptyMap()
    val scopeInputs: Map<String, JsonObject?> = emptyMap()

    // The household's categories now, so one added in the chooser is listed and applied.
    val categoryChoices: List<CalendarCategoryAppearance> get() = CalendarCategoryPolicy.choices(snapshot.records, language)
    val write: Boolean get() = (snapshot.household.role != "viewer" || model.canEditSharedDisplay) && expectedRecord.value?.eventInfo?.editable != false
    // The cloud's copy moved on since the editor opened; the edit must start again from it.
    val changed: Boolean get() = cloud()?.let { it.revision != expectedRecord.value?.revision } == true

    private fun cloud() = expectedRecord.value?.let { base -> snapshot.records.firstOrNull { it.id == base.id } }

    private fun repeatText(key: String) = repeatRule(draft.value)[key]?.let { value -> (value as? JsonArray)?.joinToString(",") { it.jsonPrimitive.content } }.orEmpty()

    // A resumed draft's lists come back as they were typed (its raw part); its data holds them only once parsed.
    private fun typedText(saved: CalendarDraft?, key: String) = saved?.raw?.get(key)?.jsonPrimitive?.contentOrNull ?: repeatText(key)

    // One occurrence and the following ones start from the occurrence's own data, the series from the series.
    fun scopeData(scope: String): JsonObject {
        val base = expectedRecord.value ?: return CalendarPhoneMath.quickData("", LocalDate.now().toString(), LocalDate.now().toString(), "09:00", "10:00", false,
            snapshot.household.timeZone, "", emptyList(), false)
        if (scope == "series" || slot.isEmpty()) return base.data
        val occurrence = CalendarTimeEngine.materialize(base.data, slot)
        val patch = snapshot.eventExceptions.orEmpty().firstOrNull { it.seriesId == base.id && it.recurrenceDate == slot }?.patch ?: JsonObject(emptyMap())
        return if (scope == "one") JsonObject(occurrence + patch) else JsonObject(base.data + mapOf("start" to occurrence["start"]!!, "end" to occurrence["end"]!!))
    }

    // Another scope starts over from its own data.
    fun chooseScope(key: String) {
        scope.value = key
        draft.value = scopeData(key)
        editedDateFields.value = emptySet()
        weekdays.value = repeatText("weekdays")
        monthDays.value = repeatText("monthDays")
        months.value = repeatText("months")
    }

    @Composable
    fun Content() {
        val context = LocalContext.current
        val data = draft.value
        val allDay = data["allDay"]?.jsonPrimitive?.booleanOrNull == true
        val start = data.text("start")
        val end = data.text("end")
        // The cloud confirmed the very data the editor started from (such as our own last save): edit on from it.
        SideEffect { cloud()?.takeIf { it.revision != expectedRecord.value?.revision && it.data == expectedRecord.value?.data }?.let { expectedRecord.value = it } }
        LaunchedEffect(draft.value, scope.value, weekdays.value, monthDays.value, months.value) {
            if (draft.value.toString() != fingerprint.value) {
                CalendarEventEditorSaveDelay(write, model, snapshot, draftId, slot, expectedRecord, draft, scope, requestId, newId, classificationChanges, drafts,
                    scopeBases, scopeExceptions, scopeInputs, editedDateFields, reset, classificationChanged, destinations, weekdays, monthDays, months, fingerprint)
            }
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            CalendarTextField(data.text("title"), { putDraftField(categoryChoices, classificationChanged, draft, "title", JsonPrimitive(it)) }, calendarText("Title"),
                Modifier.fillMaxWidth(), enabled = write && !state.busy)
            if (recurring && slot.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("one" to "This event", "following" to "This and following", "series" to "All events").forEach { (key, label) ->
                        FilterChip(scope.value == key, { chooseScope(key) }, { Text(calendarText(label)) })
                    }
                }
            }
            quickEventDateButton(context, calendarText("Start date"), start.take(10)) { next ->
                chooseEditorDateField(draft, editedDateFields, "start", if (allDay) next.toString() else "${next}T${start.substringAfter('T')}")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(allDay, { setAllDay(draft, it) }, enabled = write && !state.busy)
                Text(calendarText("All day"))
            }
            if (!allDay) quickEventTimeButton(pickingTime, "start", calendarText("Start time"), start.substringAfter('T'))
            // An all-day end is exclusive; the button shows the last day.
            val lastDay = if (allDay) LocalDate.parse(end.take(10)).minusDays(1).toString() else end.take(10)
            quickEventDateButton(context, calendarText(if (allDay) "Last day" else "End date"), lastDay) { next ->
                chooseEditorDateField(draft, editedDateFields, "end", if (allDay) next.plusDays(1).toString() else "${next}T${end.substringAfter('T')}")
            }
            if (!allDay) quickEventTimeButton(pickingTime, "end", calendarText("End time"), end.substringAfter('T'))
            // The repeat rule folds into one row of the details, which shows its frequency.
            val frequency = repeatRule(data)["frequency"]?.jsonPrimitive?.contentOrNull ?: "none"
            val repeatOpen = expandedDetails.value == "repeat"
            CalendarEventDetailsCard(repeatOpen, "repeat", false, calendarText(if (repeatOpen) "Expanded" else "Collapsed"), CalendarDesign.paleBlue, expandedDetails,
                staged, "Repeat", calendarDomainText("frequency", frequency), content = {
                    CalendarEventRepeatFields(frequency, categoryChoices, repeatRule(data), write, state, draft,
                        classificationChanged, weekdays, monthDays, months, scope).Content()
                }).invoke(this)
            val preview = CalendarRecord(expectedRecord.value?.id ?: newId.value, snapshot.household.id, "event", data, 0, false, Instant.now().toString())
            OutlinedButton({ chooseCategory.value = true }, enabled = write && !state.busy) {
                CategoryButtonLabel(CalendarCategoryPolicy.resolve(preview, slot.ifEmpty { null }, snapshot.records, LocalCalendarPresentation.current.language))
            }
            // A read-only event (another calendar's) still takes a category of its own here.
            expectedRecord.value?.takeIf { !write }?.let { CalendarReadonlyClassification(model, snapshot, it, slot.ifEmpty { start.take(10) }, onDismiss) }
            Text(calendarText("Reminders"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ReminderOffsetChips(listOf(0, 10, 30, 60, 1440), data.ints("reminders"), categoryChoices, write, state, classificationChanged, draft)(this)
            }
            Text(calendarText("Members"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MemberChips(snapshot, data["memberIds"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(), categoryChoices, write, state, classificationChanged, draft)(this)
            }
            if (changed) Text(calendarText("This event changed elsewhere. Close and open it again."), color = MaterialTheme.colorScheme.error)
            if (error.value.isNotEmpty()) Text(calendarErrorText(error.value), color = MaterialTheme.colorScheme.error)
        }
        pickingTime.value?.let { field ->
            val presentation = LocalCalendarPresentation.current
            val current = if (field == "start") start else end
            CalendarTimePickerDialog(calendarText(if (field == "start") "Start time" else "End time"), LocalTime.parse(current.substringAfter('T')),
                presentation.twelve, presentation.locale, { pickingTime.value = null }) { time ->
                chooseEditorDateField(draft, editedDateFields, field, "${current.take(10)}T$time")
                pickingTime.value = null
            }
        }
        if (chooseCategory.value) CategoryChooser()
    }

    // The destinations step; the chosen calendar rides in the draft as calendarId.
    @Composable
    fun Destinations() {
        LaunchedEffect(proposedSource.value) {
            putDraftField(categoryChoices, classificationChanged, draft, "calendarId", JsonPrimitive(proposedSource.value))
        }
        CalendarEventEditorContent(model, state, writableExternal, proposedSource, manageSources)
    }

    // Picks the event's category by name, or adds one.
    @Composable
    private fun CategoryChooser() {
        val proposed = remember { mutableStateOf(draft.value.text("category")) }
        val creating = remember { mutableStateOf(false) }
        val name = remember { mutableStateOf("") }
        CalendarAlertDialog(
            onDismissRequest = { chooseCategory.value = false },
            confirmButton = { CalendarEventEditorCategoryButton(categoryChoices, state, proposed, classificationChanged, draft, chooseCategory, creating) },
            dismissButton = { CalendarEventEditorCancelButton(state, chooseCategory) },
            title = { Text(calendarText("Calendar category")) },
            text = { CalendarEventEditorColumnContent(listOf("") + categoryChoices.map { it.title }, name.value.trim(), model, state, proposed, creating, name) },
        )
    }
}

/**
 * Opens the full editor for record (null: a new event) on recurrenceDate, or resumes draft.
 */
@Composable
fun CalendarEventEditor(model: CalendarModel, state: CalendarState, record: CalendarRecord?, recurrenceDate: String?, draft: CalendarDraft?, onDismiss: () -> Unit) {
    val snapshot = state.snapshot ?: return
    val language = LocalCalendarPresentation.current.language
    val editor = remember(record?.id, recurrenceDate, draft?.id) {
        CalendarEventEditor(model, state, snapshot, record, recurrenceDate, draft, language, onDismiss)
    }
    editor.state = state
    editor.snapshot = snapshot
    CalendarEditorDialog(
        true,
        onDismissRequest = onDismiss,
        title = { Text(calendarText(if (editor.expectedRecord.value == null) "New event" else "Edit event")) },
        text = { if (editor.destinations.value) editor.Destinations() else editor.Content() },
        confirmButton = { editor.SaveButton(false) },
        dismissButton = {
            // Back leaves the integrations for the list, then the step for the form.
            if (editor.destinations.value) {
                TextButton({ if (editor.manageSources.value) editor.manageSources.value = false else editor.onBack() }, content = backText)
            } else Row {
                if (editor.expectedRecord.value != null) {
                    TextButton({ editor.deleting.value = !editor.deleting.value }, enabled = editor.write && !state.busy) { editor.DeleteLabel() }
                }
                TextButton(onDismiss) { Text(calendarText("Close")) }
            }
        },
    )
}

private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()
private fun JsonObject.ints(key: String) = (this[key] as? JsonArray)?.mapNotNull { it.jsonPrimitive.intOrNull }.orEmpty()
private fun repeatRule(data: JsonObject) = data["repeat"] as? JsonObject ?: JsonObject(emptyMap())

// Sets one field of the event; the category is chosen by name and counts as a manual classification.
internal fun putDraftField(categoryChoices: List<CalendarCategoryAppearance>, classificationChanged: MutableState<Boolean>, draft: MutableState<JsonObject>, key: String, value: JsonElement?) {
    val next = draft.value.toMutableMap()
    if (value == null) next.remove(key) else next[key] = value
    if (key == "category") {
        val chosen = categoryChoices.firstOrNull { it.title == value?.jsonPrimitive?.contentOrNull }
        next["categoryMode"] = JsonPrimitive(if (chosen == null) "automatic" else "manual")
        next["categoryId"] = chosen?.id?.let(::JsonPrimitive) ?: JsonNull
        classificationChanged.value = true
    }
    draft.value = JsonObject(next)
}

// Sets one key of the repeat rule; null removes it.
internal fun updateRepeat(draft: MutableState<JsonObject>, categoryChoices: List<CalendarCategoryAppearance>, classificationChanged: MutableState<Boolean>, key: String, value: JsonElement?) {
    val rule = repeatRule(draft.value).toMutableMap()
    if (value == null) rule.remove(key) else rule[key] = value
    putDraftField(categoryChoices, classificationChanged, draft, "repeat", JsonObject(rule))
}

// One chip per option of a rule key; the selected one is marked.
@Composable
internal fun repeatChoices(write: Boolean, state: CalendarState, label: String, key: String, options: List<String>, selected: String, onSelect: (String) -> Unit, enabled: Boolean) {
    Text(calendarText(label))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected == option, { onSelect(option) }, { Text(calendarDomainText(key, option)) }, enabled = write && enabled && !state.busy)
        }
    }
}

internal fun toggleReminderOffset(currentOffsets: List<Int>, categoryChoices: List<CalendarCategoryAppearance>, classificationChanged: MutableState<Boolean>, draft: MutableState<JsonObject>, offset: Int, enabled: Boolean) =
    putDraftField(categoryChoices, classificationChanged, draft, "reminders", JsonArray((if (enabled) currentOffsets + offset else currentOffsets - offset).sorted().map(::JsonPrimitive)))

internal fun changeMemberAssignment(assigned: List<String>, categoryChoices: List<CalendarCategoryAppearance>, classificationChanged: MutableState<Boolean>, draft: MutableState<JsonObject>, memberId: String, assign: Boolean) =
    putDraftField(categoryChoices, classificationChanged, draft, "memberIds", JsonArray((if (assign) assigned + memberId else assigned - memberId).map(::JsonPrimitive)))

@Composable
internal fun memberLabel(member: MemberProfile) = Text(member.name)

internal fun reminderLabel(minutes: Int): String = when {
    minutes == 0 -> calendarText("At start")
    minutes % 1440 == 0 -> calendarText("{0} d before", listOf(minutes / 1440))
    minutes % 60 == 0 -> calendarText("{0} h before", listOf(minutes / 60))
    else -> calendarText("{0} min before", listOf(minutes))
}

@Composable
internal fun ReminderChipLabel(offset: Int) = Text(reminderLabel(offset))

@Composable
internal fun CalendarEventRadio(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick)
        Text(label)
    }
}

// Moves start or end through the range policy, which keeps the other end after it.
internal fun chooseEditorDateField(draft: MutableState<JsonObject>, editedDateFields: MutableState<Set<String>>, field: String, value: String) {
    val data = draft.value
    val range = CalendarEventRangePolicy.choose(CalendarEventRangeInput(data.text("start"), data.text("end"), editedDateFields.value), field, value,
        data["allDay"]?.jsonPrimitive?.booleanOrNull == true)
    editedDateFields.value = range.edited
    draft.value = JsonObject(data + mapOf("start" to JsonPrimitive(range.start), "end" to JsonPrimitive(range.end)))
}

// All day keeps the days (the end becomes exclusive); a timed event starts at 09:00 and ends at 10:00 on its last day.
private fun setAllDay(draft: MutableState<JsonObject>, allDay: Boolean) {
    val data = draft.value
    val first = LocalDate.parse(data.text("start").take(10))
    val last = LocalDate.parse(data.text("end").take(10)).let { if (data["allDay"]?.jsonPrimitive?.booleanOrNull == true) it.minusDays(1) else it }.let { if (it.isBefore(first)) first else it }
    draft.value = JsonObject(data + mapOf(
        "allDay" to JsonPrimitive(allDay),
        "start" to JsonPrimitive(if (allDay) first.toString() else "${first}T09:00"),
        "end" to JsonPrimitive(if (allDay) last.plusDays(1).toString() else "${last}T10:00"),
    ))
}

// Writes the typed weekday, month-day and month lists into the repeat rule and checks the event.
internal fun parseCalendarEditor(categoryChoices: List<CalendarCategoryAppearance>, classificationChanged: MutableState<Boolean>, draft: MutableState<JsonObject>,
    weekdays: MutableState<String>, monthDays: MutableState<String>, months: MutableState<String>, reset: MutableState<Boolean>): JsonObject {
    val frequency = repeatRule(draft.value)["frequency"]?.jsonPrimitive?.contentOrNull ?: "none"
    fun numbers(text: String) = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { part ->
        JsonPrimitive(requireNotNull(part.toIntOrNull()) { calendarText("Use whole numbers separated by commas.") })
    }
    if (frequency == "weekly") updateRepeat(draft, categoryChoices, classificationChanged, "weekdays", JsonArray(numbers(weekdays.value)))
    if (frequency in listOf("monthly", "yearly")) updateRepeat(draft, categoryChoices, classificationChanged, "monthDays", if (monthDays.value.isBlank()) null else JsonArray(numbers(monthDays.value)))
    if (frequency == "yearly") updateRepeat(draft, categoryChoices, classificationChanged, "months", if (months.value.isBlank()) null else JsonArray(numbers(months.value)))
    require(draft.value.text("title").isNotBlank()) { calendarText("Enter a title.") }
    CalendarTimeEngine.validate(draft.value)
    return draft.value
}

// The editor's state as a draft; the typed lists and edited date fields ride along in raw.
internal fun calendarEventEditorSaved(draftId: String, slot: String, expectedRecord: MutableState<CalendarRecord?>, draft: MutableState<JsonObject>, scope: MutableState<String>,
    requestId: MutableState<String>, newId: MutableState<String>, classificationChanges: Map<String, Boolean>, drafts: Map<String, JsonObject>,
    scopeBases: Map<String, CalendarRecord?>, scopeExceptions: Map<String, List<EventException>>, scopeInputs: Map<String, JsonObject?>,
    editedDateFields: MutableState<Set<String>>, reset: MutableState<Boolean>, classificationChanged: MutableState<Boolean>, destinations: MutableState<Boolean>,
    weekdays: MutableState<String>, monthDays: MutableState<String>, months: MutableState<String>, fingerprint: MutableState<String>, model: CalendarModel,
): CalendarDraft = CalendarDraft(draftId, "event", expectedRecord.value?.id, expectedRecord.value?.revision ?: 0, expectedRecord.value, draft.value, scope.value,
    slot.ifEmpty { null }, requestId.value, newId.value, Instant.now().toString(), buildJsonObject {
        put("editedDateFields", JsonArray(editedDateFields.value.map(::JsonPrimitive)))
        put("weekdays", weekdays.value); put("monthDays", monthDays.value); put("months", months.value)
    })

internal fun buildCalendarEditorDraft(draftId: String, slot: String, expectedRecord: MutableState<CalendarRecord?>, draft: MutableState<JsonObject>, scope: MutableState<String>,
    requestId: MutableState<String>, newId: MutableState<String>, classificationChanges: Map<String, Boolean>, drafts: Map<String, JsonObject>,
    scopeBases: Map<String, CalendarRecord?>, scopeExceptions: Map<String, List<EventException>>, scopeInputs: Map<String, JsonObject?>,
    editedDateFields: MutableState<Set<String>>, reset: MutableState<Boolean>, classificationChanged: MutableState<Boolean>, destinations: MutableState<Boolean>,
    weekdays: MutableState<String>, monthDays: MutableState<String>, months: MutableState<String>, fingerprint: MutableState<String>, model: CalendarModel,
) = calendarEventEditorSaved(draftId, slot, expectedRecord, draft, scope, requestId, newId, classificationChanges, drafts, scopeBases, scopeExceptions, scopeInputs,
    editedDateFields, reset, classificationChanged, destinations, weekdays, monthDays, months, fingerprint, model)

// Back from the destinations step to the form; the edit stays a draft, as Next kept it.
internal fun backFromDestinations(model: CalendarModel, snapshot: Snapshot, destinations: MutableState<Boolean>, draftId: String, slot: String,
    expectedRecord: MutableState<CalendarRecord?>, draft: MutableState<JsonObject>, scope: MutableState<String>, requestId: MutableState<String>,
    newId: MutableState<String>, classificationChanges: Map<String, Boolean>, drafts: Map<String, JsonObject>, scopeBases: Map<String, CalendarRecord?>,
    scopeExceptions: Map<String, List<EventException>>, scopeInputs: Map<String, JsonObject?>, editedDateFields: MutableState<Set<String>>,
    reset: MutableState<Boolean>, classificationChanged: MutableState<Boolean>, weekdays: MutableState<String>, monthDays: MutableState<String>,
    months: MutableState<String>, fingerprint: MutableState<String>) {
    destinations.value = false
    model.saveDraft(snapshot.household.id, buildCalendarEditorDraft(draftId, slot, expectedRecord, draft, scope, requestId, newId, classificationChanges, drafts,
        scopeBases, scopeExceptions, scopeInputs, editedDateFields, reset, classificationChanged, destinations, weekdays, monthDays, months, fingerprint, model))
}

// Saves the edit (or deletes, for the chosen scope) through the outbox; the editor closes once it is queued.
internal fun submitCalendarEditor(changed: Boolean, model: CalendarModel, snapshot: Snapshot, categoryChoices: List<CalendarCategoryAppearance>,
    classificationChanged: MutableState<Boolean>, draft: MutableState<JsonObject>, weekdays: MutableState<String>, monthDays: MutableState<String>,
    months: MutableState<String>, reset: MutableState<Boolean>, scope: MutableState<String>, fingerprint: MutableState<String>, requestId: MutableState<String>,
    newId: MutableState<String>, draftId: String, slot: String, expectedRecord: MutableState<CalendarRecord?>, classificationChanges: Map<String, Boolean>,
    drafts: Map<String, JsonObject>, scopeBases: Map<String, CalendarRecord?>, scopeExceptions: Map<String, List<EventException>>, scopeInputs: Map<String, JsonObject?>,
    editedDateFields: MutableState<Set<String>>, destinations: MutableState<Boolean>, onDismiss: () -> Unit, error: MutableState<String>, deleting: Boolean) {
    if (changed) return
    try {
        val data = if (deleting) null else parseCalendarEditor(categoryChoices, classificationChanged, draft, weekdays, monthDays, months, reset)
        model.mutateEvent(expectedRecord.value, data, scope.value, slot.ifEmpty { null }, reset.value, requestId.value, newId.value, draftId, onDismiss)
        // The edit is queued and its draft goes: a pending autosave must not bring it back.
        fingerprint.value = draft.value.toString()
    } catch (failure: Exception) {
        error.value = failure.message ?: calendarText("Check the event.")
    }
}
