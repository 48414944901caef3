/*
 * Draws the phone calendar screen for the current snapshot. It has a header to step between
 * periods, pick a date or jump to today, then mode and layout chips, an optional search field and
 * filter chips, a month grid or week strip, and finally the selected day's or the agenda's events.
 * Mode, layout and date are kept per user-and-household key, both in saved state and in
 * SharedPreferences, and each date change goes out through onSelectDate. Occurrences are patched
 * by their exceptions, re-labelled by category policy, filtered and sorted, then shown as paged
 * cards, card columns or a timeline, and taps go out through onEdit.
 */
package app.lorsaza.calendar.core

import android.app.DatePickerDialog
import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import androidx.compose.material3.Button
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

private const val eventPageSize = 24

/**
 * Draws nothing while state.snapshot is null. onSelectDate receives dates in LocalDate.toString
 * form (yyyy-MM-dd). onEdit receives the tapped occurrence's record and its recurrence date, which
 * may be null.
 */
@Composable
fun CalendarPhoneWorkspace(
    model: CalendarModel,
    state: CalendarState,
    onSelectDate: (String) -> Unit,
    onEdit: (CalendarRecord, String?) -> Unit,
) {
    // An early return here also means none of the effects below start until a snapshot exists.
    val snap = state.snapshot ?: return
    val context = LocalContext.current
    val timeZone = snap.household.timeZone
    val appearance = LocalCalendarPresentation.current
    val locale = Locale.forLanguageTag(appearance.locale)
    // The key joins user id and household id, and a missing user prints as "null". Every
    // rememberSaveable below is keyed by it, so switching user or household reloads that pair's
    // stored view and clears the transient filters.
    val scope = "${state.user?.id}:${snap.household.id}"
    // The preferences file is opened once per composition and shared by the load below and the
    // save effect.
    val prefs = remember {
        context.getSharedPreferences("calendar-phone-view", Context.MODE_PRIVATE)
    }
    // Falls back to "day" when nothing is stored for this scope. The stored value is only read
    // when the remembered state is first created or the scope changes.
    var mode by rememberSaveable(scope) { mutableStateOf(prefs.getString("$scope:mode", null) ?: "day") }
    // The default date is today in the household's time zone, not the device's, so it matches the
    // "Today" button.
    var selected by rememberSaveable(scope) {
        mutableStateOf(
            prefs.getString("$scope:date", null)
                ?: CalendarZones.local(Instant.now(), timeZone).toLocalDate().toString(),
        )
    }
    var layout by rememberSaveable(scope) { mutableStateOf(prefs.getString("$scope:layout", null) ?: "cards") }
    // Category, search and filter toggles are never written to preferences. They survive
    // recreation only through saved state and reset when the scope changes.
    var category by rememberSaveable(scope) { mutableStateOf("") }
    var expanded by rememberSaveable(scope) { mutableStateOf(false) }
    var query by rememberSaveable(scope) { mutableStateOf("") }
    var member by rememberSaveable(scope) { mutableStateOf("") }
    var source by rememberSaveable(scope) { mutableStateOf("") }
    var filters by rememberSaveable(scope) { mutableStateOf(false) }

    // Persist the view choices per user and household.
    LaunchedEffect(scope, mode, layout, selected) {
        // Restarts whenever scope, mode, layout or selected changes, rewriting all three keys with
        // an asynchronous apply. It also reports selected on first composition, so the restored
        // date reaches the caller. A date chosen through choose() is therefore reported twice.
        prefs.edit()
            .putString("$scope:mode", mode)
            .putString("$scope:layout", layout)
            .putString("$scope:date", selected)
            .apply()
        onSelectDate(selected)
    }
    // Drop member and calendar filters that no longer point at anything.
    LaunchedEffect(snap.members, snap.calendars) {
        // Clears the member filter once no current member has that id, for example after the
        // member is removed from the household.
        if (snap.members.none { it.id == member }) member = ""
        // When calendars is null, the safe call yields null and "!= false" is true, so the
        // calendar filter is cleared. With a list, the filter is cleared only when no calendar has
        // that id.
        if (snap.calendars?.none { it.id == source } != false) source = ""
    }
    // Parsing relies on selected always holding LocalDate.toString output, which is the only form
    // choose() and the defaults write.
    val date = LocalDate.parse(selected)
    // The returned pair is used as an inclusive first/last day span. The month grid walks all of
    // it, and the week strip takes seven days from its first day.
    val range = CalendarDisplayMath.range(date, mode, appearance.firstDay)
    // associateBy keeps the last record when ids repeat.
    val recordsById = remember(snap.records) { snap.records.associateBy(CalendarRecord::id) }
    val replica = model.replica
    // Recomputed only when records, exceptions, zone, range or the replica's occurrences or window
    // change, not on filter edits.
    val occurrences = remember(
        snap.records, snap.eventExceptions, timeZone, range,
        replica?.occurrences, replica?.windowFrom, replica?.windowThrough,
    ) {
        CalendarDisplayMath.visibleOccurrences(snap, range, replica)
    }
    // Builds the displayed list: overlay exceptions, re-label by category, apply the category
    // filter, then query, member and calendar matching, and finally sort by start then title.
    val events = remember(occurrences, query, member, source, category, recordsById, snap.eventExceptions, appearance.language) {
        // Exceptions are keyed by the pair of series id and recurrence date. When pairs repeat,
        // the last one wins.
        val exceptionLookup = snap.eventExceptions.orEmpty().associateBy { it.seriesId to it.recurrenceDate }
        occurrences
            .map { occurrence ->
                val record = recordsById[occurrence.seriesId]
                // Patch keys override base keys because the right side of a map plus wins. For
                // example, base {title: A, color: x} plus patch {title: B} gives title B and color
                // x. Occurrences without a record keep their own fields.
                val effective = record
                    ?.let { base -> base.copy(data = JsonObject(base.data + (exceptionLookup[occurrence.seriesId to occurrence.recurrenceDate]?.patch ?: emptyMap()))) }
                // Categories are resolved for the recurrence date, or for the local date when the
                // occurrence is not part of a series.
                val categoryResult = effective?.let { CalendarCategoryPolicy.resolve(it, occurrence.recurrenceDate ?: occurrence.localDate, snap.records, appearance.language) }
                // The category field is set to the resolved category title, falling back to
                // occurrence.category, and the colour falls back to the occurrence's own colour.
                occurrence.copy(
                    category = categoryResult?.title ?: occurrence.category,
                    color = categoryResult?.color ?: occurrence.color,
                )
            }
            .filter { category.isBlank() || CalendarCategoryPolicy.resolve(recordsById[it.seriesId]?.let { record -> record.copy(data = JsonObject(record.data + (exceptionLookup[it.seriesId to it.recurrenceDate]?.patch ?: emptyMap()))) } ?: return@filter false, it.recurrenceDate ?: it.localDate, snap.records, appearance.language).id == category }
            .filter {
                // The exception patch is passed alongside the unpatched record so matching can see
                // per-occurrence edits.
                val record = recordsById[it.seriesId]
                CalendarPhoneMath.matches(
                    it,
                    record,
                    query,
                    member,
                    source,
                    exceptionLookup[it.seriesId to it.recurrenceDate]?.patch,
                )
            }
            .sortedWith(compareBy<Occurrence>({ it.start }, { it.title }))
    }
    // Ids of records with pending outbox entries, passed to each card as a flag. The set is empty
    // when there is no replica.
    val outbox = model.replica?.outbox?.map { it.entityId }?.toSet().orEmpty()
    // Sets the date and reports it immediately, rather than waiting for the save effect to run.
    fun choose(value: LocalDate) {
        selected = value.toString()
        onSelectDate(value.toString())
    }
    // Builds a locale-ordered pattern with full weekday, full month name and day of month.
    fun dayTitle(dayLocale: Locale, day: LocalDate): String =
        day.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(dayLocale, "EEEEMMMMd"), dayLocale))
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically,
        ) {
            // Steps back one period of the current mode, as computed by
            // CalendarDisplayMath.navigate.
            IconButton(onClick = {
                choose(CalendarDisplayMath.navigate(date, mode, -1))
            }, modifier = Modifier.semantics { contentDescription = calendarText("Previous period") }) {
                Text(calendarText("Previous period"))
            }
            // DatePickerDialog months are zero-based, hence the -1 here and the +1 in the
            // callback. For firstDayOfWeek, firstDay counts from Sunday=0 while the picker uses
            // java.util.Calendar's Sunday=1..Saturday=7. The firstDay%7+1 maps Sunday (0) to 1
            // and Monday (1) to 2.
            TextButton(onClick = {
                DatePickerDialog(
                    context,
                    { _, year, month, dayOfMonth -> choose(LocalDate.of(year, month + 1, dayOfMonth)) },
                    date.year,
                    date.monthValue - 1,
                    date.dayOfMonth,
                ).apply { datePicker.firstDayOfWeek = appearance.firstDay % 7 + 1 }.show()
            }) {
                // Month and week modes show month and year, while day and agenda modes show the
                // full day title.
                Text(
                    if (mode != "month" && mode != "week") dayTitle(locale, date)
                    else date.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "yMMMM"), locale)),
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                )
            }
            IconButton(onClick = {
                choose(CalendarDisplayMath.navigate(date, mode, 1))
            }, modifier = Modifier.semantics { contentDescription = calendarText("Next period") }) {
                Text(calendarText("Next period"))
            }
            // Jumps to today in the household time zone.
            TextButton(onClick = {
                choose(CalendarZones.local(Instant.now(), timeZone).toLocalDate())
            }) {
                Text(calendarText("Today"))
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The key is capitalised before lookup, so "week" is looked up as "Week".
            listOf("day", "week", "month", "agenda").forEach {
                FilterChip(mode == it, { mode = it }, { Text(calendarText(it.replaceFirstChar { c -> c.uppercase() })) })
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Layout chips appear only in day and week modes, but the layout value is kept while
            // other modes are shown.
            if (mode in listOf("day", "week")) {
                FilterChip(layout == "cards", { layout = "cards" }, { Text(calendarText("Cards")) })
                FilterChip(layout == "timeline", { layout = "timeline" }, { Text(calendarText("Timeline")) })
            }
            OutlinedButton(onClick = { expanded = !expanded }) {
                Text(calendarText("Search"))
            }
            TextButton(onClick = { filters = !filters }) {
                // Counts non-blank member, calendar and category filters. For example, a member
                // plus a category shows "Filters (2)". The search query is not counted.
                val active = listOf(member, source, category).count { it.isNotBlank() }
                Text(calendarText(if (filters) "Hide filters" else "Filters") + if (active > 0) " ($active)" else "")
            }
        }
        // Stays visible while a query is set even when collapsed, so an active search is never
        // hidden.
        if (expanded || query.isNotBlank()) {
            CalendarTextField(
                value = query,
                onValueChange = { query = it },
                label = calendarText("Search events"),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = CalendarFieldKeyboard.search,
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        TextButton(onClick = { query = "" }) {
                            Text(calendarText("Clear"))
                        }
                    }
                },
            )
        }
        if (filters) {
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp), Alignment.Top) {
                // "All members" is selected exactly when no member filter is set.
                FilterChip(member.isEmpty(), { member = "" }, { Text(calendarText("All members")) })
                snap.members.forEach {
                    FilterChip(
                        member == it.id,
                        { member = it.id },
                        { Text(it.name) },
                        Modifier.semantics { contentDescription = calendarText("Filter member {0}", listOf(it.name)) },
                    )
                }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp), Alignment.Top) {
                FilterChip(source.isEmpty(), { source = "" }, { Text(calendarText("All calendars")) })
                // Deleted calendars get no chip, read-only ones are labelled, and a null calendar
                // list shows only "All calendars".
                snap.calendars?.filter { !it.deleted }?.forEach {
                    FilterChip(
                        source == it.id,
                        { source = it.id },
                        { Text(it.name + if (it.readOnly) " · " + calendarText("Read only") else "") },
                    )
                }
            }
        }
        if (filters) {
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp), Alignment.Top) {
                FilterChip(category.isBlank(), { category = "" }, { Text(calendarText("All categories")) })
                // Category choices come from the policy over all records in the current language,
                // not only the visible ones.
                CalendarCategoryPolicy.choices(snap.records, appearance.language).forEach {
                    FilterChip(category == it.id, { category = it.id }, { Text(it.title) })
                }
            }
        }
        if (mode == "month") {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Each day cell gets one seventh of the available width.
                val cellWidth = maxWidth / 7
                Column {
                    // Walks the range inclusively and splits it into rows of seven consecutive
                    // days. A final row is shorter when the day count is not a multiple of seven.
                    generateSequence(range.first) { it.plusDays(1) }
                        .takeWhile { !it.isAfter(range.second) }
                        .chunked(7)
                        .forEach { week ->
                            Row(Modifier.fillMaxWidth()) {
                                week.forEach { day ->
                                    val count = events.count { CalendarDisplayMath.onDay(it, day, timeZone) }
                                    TextButton(
                                        onClick = { choose(day) },
                                        modifier = Modifier
                                            .width(cellWidth)
                                            .semantics { contentDescription = calendarText("Select {0}", listOf(dayTitle(locale, day))) },
                                    ) {
                                        Text(
                                            if (count > 0) "${day.dayOfMonth} · $count" else day.dayOfMonth.toString(),
                                            fontWeight = if (day == date) FontWeight.Bold else FontWeight.Normal,
                                            maxLines = 1,
                                        )
                                    }
                                }
                            }
                        }
                }
            }
        }
        if (mode == "week") {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                (0L..6L).forEach { offset ->
                    val day = range.first.plusDays(offset)
                    // Seven chips starting at range.first, and the selected one matches the
                    // current date.
                    FilterChip(
                        day == date,
                        { choose(day) },
                        { Text(day.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "EEEd"), locale))) },
                        Modifier.semantics { contentDescription = calendarText("Select {0}", listOf(dayTitle(locale, day))) },
                    )
                }
            }
        }
        // Agenda mode lists every filtered event under one heading, and other modes list the
        // selected day.
        val heading = if (mode == "agenda") calendarText("Next 30 days") else dayTitle(locale, date)
        Text(heading, style = MaterialTheme.typography.titleMedium)
        // Outside agenda mode only the selected day's events are listed, even in week mode.
        val shown = if (mode == "agenda") events else events.filter { CalendarDisplayMath.onDay(it, date, timeZone) }
        // The page resets to the first one when scope, mode, date, query, member or source change.
        // Category and layout changes keep it.
        var pageIndex by rememberSaveable(scope, mode, selected, query, member, source) { mutableIntStateOf(0) }
        val pages = calendarEventPageCount(shown.size)
        // Clamping keeps a stale index valid after the list shrinks. For example, index 2 with
        // three pages becomes 0 once only one page remains.
        val page = pageIndex.coerceIn(0, pages - 1)
        CalendarEventPagination(page, pages, { pageIndex = it })
        // The empty message depends only on whether a search query is set.
        if (shown.isEmpty()) Text(calendarText(if (query.isBlank()) "No events for this day." else "No matching events."), color = CalendarDesign.muted)
        // Today is computed in the household zone and passed on for the card columns.
        val today = CalendarZones.local(Instant.now(), timeZone).toLocalDate()
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // At 720dp or wider, card layout shows one column per day. It gets the full filtered
            // list, not the paged one.
            if (mode in listOf("day", "week") && layout == "cards" && maxWidth >= 720.dp) {
                val days = if (mode == "day") listOf(date) else (0L..6L).map { range.first.plusDays(it) }
                // Occurrences whose record is missing from the snapshot draw nothing.
                CalendarCardColumns(days, events, today, timeZone, { choose(it) }, null) { occurrence, day ->
                    val record = recordsById[occurrence.seriesId]
                    if (record != null) {
                        CalendarContentCard(occurrence, day, snap, record, record.id in outbox) {
                            onEdit(record, occurrence.recurrenceDate)
                        }
                    }
                }
            } else if (mode in listOf("day", "week") && layout == "timeline") {
                // The timeline gets only the selected day's events and is not paged.
                CalendarPhoneTimeAxis(shown, date, snap, outbox) { e ->
                    recordsById[e.seriesId]?.let { onEdit(it, e.recurrenceDate) }
                }
            } else {
                // Shows the chosen page only, with all-day events first (true sorts above false
                // when descending), then by start.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    calendarEventPage(
                        shown.sortedWith(compareByDescending<Occurrence> { it.allDay }.thenBy { it.start }),
                        page,
                    ).forEach { occurrence ->
                        val record = recordsById[occurrence.seriesId]
                        if (record != null) {
                            CalendarContentCard(
                                occurrence,
                                if (mode == "agenda") LocalDate.parse(occurrence.localDate) else date,
                                snap,
                                record,
                                record.id in outbox,
                            ) { onEdit(record, occurrence.recurrenceDate) }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Turns the quick event editor's Compose state holders into calendar data and keeps their date
 * range consistent. quickEventData reads every field and merges CalendarPhoneMath.quickData output
 * with category keys, and quickEventDraft wraps that in a CalendarDraft tagged as a quick draft.
 * chooseQuickDateField sends one date or time change through CalendarEventRangePolicy and writes
 * the adjusted range back into the same states. All-day end dates are kept inclusive in state but
 * handed to the policy as exclusive, one day later. quickEventDateButton shows a localized date
 * and opens a picker for it.
 */

// Readers and writers for the quick event editor's field states.
private fun readEditedFields(state: MutableState<Set<String>>): Set<String> = state.value
private fun readSummary(state: MutableState<String>): String = state.value
private fun readTitle(state: MutableState<String>): String = state.value
private fun readStartDate(state: MutableState<String>): String = state.value
private fun readAllDay(state: MutableState<Boolean>): Boolean = state.value
/**
 * Writers exist for all-day, the toggle and the fields chooseQuickDateField writes back.
 */
private fun writeAllDay(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readEndDate(state: MutableState<String>): String = state.value
private fun readStartTime(state: MutableState<String>): String = state.value
private fun readEndTime(state: MutableState<String>): String = state.value
private fun writeEditedFields(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun writeStartDate(state: MutableState<String>, value: String) { state.value = value }
private fun writeEndDate(state: MutableState<String>, value: String) { state.value = value }
private fun writeStartTime(state: MutableState<String>, value: String) { state.value = value }
private fun writeEndTime(state: MutableState<String>, value: String) { state.value = value }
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
internal fun quickEventDraft(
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

internal fun chooseQuickEventDateField(
    allDay: MutableState<Boolean>,
    from: MutableState<String>,
    start: MutableState<String>,
    through: MutableState<String>,
    end: MutableState<String>,
    editedDateFields: MutableState<Set<String>>,
    field: String,
    value: String,
) {
    // For a timed event the policy gets "dateTtime" strings. For an all-day event it gets bare
    // dates, and the end is pushed one day later to make it exclusive: an inclusive end D becomes
    // D+1. LocalDate.parse throws if the end date is not an ISO date.
    val result = CalendarEventRangePolicy.choose(CalendarEventRangeInput(if (readAllDay(allDay)) readStartDate(from) else "${readStartDate(from)}T${readStartTime(start)}", if (readAllDay(allDay)) LocalDate.parse(readEndDate(through)).plusDays(1).toString() else "${readEndDate(through)}T${readEndTime(end)}", readEditedFields(editedDateFields)), field, value, readAllDay(allDay))
    writeEditedFields(editedDateFields, result.edited)
    // take(10) keeps the yyyy-MM-dd prefix of the policy's start, whether or not it has a time
    // part.
    writeStartDate(from, result.start.take(10))
    // For all-day events the exclusive end is turned back to inclusive by subtracting the day
    // added above.
    writeEndDate(through, if (readAllDay(allDay)) LocalDate.parse(result.end).minusDays(1).toString() else result.end.take(10))
    // Times are written only for timed events. substringAfter returns the whole string when no 'T'
    // is present.
    if (!readAllDay(allDay)) { writeStartTime(start, result.start.substringAfter('T')); writeEndTime(end, result.end.substringAfter('T')) }
}

@Composable
internal fun quickEventDateButton(context: Context, label: String, value: String, onValue: (LocalDate) -> Unit) {
    val presentation = LocalCalendarPresentation.current
    // Throws if value is not an ISO yyyy-MM-dd date.
    val date = LocalDate.parse(value)
    // The button text pairs the label with the date in MEDIUM style for the presentation locale
    // tag, and the picker opens on the current date.
    OutlinedButton(onClick = { showDatePicker(context, date, onValue, presentation) }, modifier = Modifier.fillMaxWidth().semantics { contentDescription = label }) { Text("$label · ${date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.forLanguageTag(presentation.locale)))}") }
}

/*
 * Renders a full-width button labelled with a formatted clock time, and opens the platform date
 * picker. Both use the resolved presentation policy: the button reads it from a composition local,
 * and the picker receives it as a parameter.
 */

// Button showing a labelled clock time; clicking it stores `current` in `value`.
@Composable
internal fun quickEventTimeButton(
    value: MutableState<String?>,
    current: String,
    label: String,
    prefs: String,
) {
    val policy = LocalCalendarPresentation.current
    // prefs must be an ISO local time such as "07:30"; otherwise parse throws during composition.
    val parsed = LocalTime.parse(prefs)
    OutlinedButton(
        onClick = { value.value = current },
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
    ) {
        // For example, "07:30" yields hour 7 and minute 30, which the policy then formats.
        Text(label + " · " + CalendarPresentationPolicy.clock(parsed.hour, parsed.minute, policy.twelve, policy.language))
    }
}

// DatePicker months are zero-based; the first day of week is shifted to the picker's one-based numbering.
private fun showDatePicker(context: Context, current: LocalDate, onDate: (LocalDate) -> Unit, policy: CalendarPresentationPolicy.Resolved) {
    // Picking March 5 delivers m = 2, which becomes LocalDate.of(y, 3, 5).
    val dialog = DatePickerDialog(context, { _, y, m, d -> onDate(LocalDate.of(y, m + 1, d)) }, current.year, current.monthValue - 1, current.dayOfMonth)
    dialog.datePicker.firstDayOfWeek = policy.firstDay + 1
    // Nothing is returned; the chosen date reaches the caller only through onDate.
    dialog.show()
}

/*
 * Shows a dialog for quickly creating a new event, either from scratch or resumed from a saved
 * draft. Form values live in remembered state seeded from the draft's JSON data and are saved back
 * as a draft shortly after each change. Setting pickerField to "start" or "end" opens a time
 * picker, whose choice goes through chooseQuickEventDateField. Save builds the event data and
 * passes it to model.mutateEvent with the same request, event and draft ids, while dismiss and
 * Cancel both go through cancelQuickEvent.
 */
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
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The assistant's suggestion fills the title, the days and the times.
                CalendarEventSuggestion(model, state) { suggestion ->
                    title.value = suggestion.title
                    allDay.value = suggestion.allDay
                    from.value = suggestion.start.take(10)
                    through.value = suggestion.end.take(10).let { if (suggestion.allDay) LocalDate.parse(it).minusDays(1L).toString() else it }
                    if (!suggestion.allDay) {
                        start.value = suggestion.start.substringAfter('T').take(5)
                        end.value = suggestion.end.substringAfter('T').take(5)
                    }
                    editedDateFields.value = setOf("start", "end")
                }
                CalendarQuickEventEditorContent(
                    eventId, s, categoryOptions, model, advanced, title, from, through, start, end,
                    allDay, calendar, members, categoryChoice, expanded, editedDateFields, context,
                    pickerField, draftId, requestId, error,
                )()
            }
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
