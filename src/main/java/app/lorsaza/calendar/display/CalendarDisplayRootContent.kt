/*
 * Builds the root screen of a paired calendar display from the model's snapshot and state, and
 * picks an overview, family hub, settings or calendar body by the current tab. Per-device view
 * choices (tab, mode, layout, browsed date) are read from and written back to private shared
 * preferences under keys prefixed by the device id. The snapshot's records go through range
 * selection, category resolution with exception patches, filtering and sorting to give the
 * occurrences each tab shows. Taps on those tabs either write through the model when the display
 * may edit or send collaboration requests, and they open editors by setting a shared editor kind
 * that the bottom of the composable turns into the right editor.
 */
package app.lorsaza.calendar.display

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import app.lorsaza.calendar.core.CalendarCategoryPolicy
import app.lorsaza.calendar.core.CalendarCollaborationEditor
import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.CalendarDisplayMath
import app.lorsaza.calendar.core.CalendarDraft
import app.lorsaza.calendar.core.CalendarEventEditor
import app.lorsaza.calendar.core.CalendarModel
import app.lorsaza.calendar.core.CalendarPhoneMath
import app.lorsaza.calendar.core.CalendarPresentationPolicy
import app.lorsaza.calendar.core.CalendarRecord
import app.lorsaza.calendar.core.CalendarReferenceToolbarHost
import app.lorsaza.calendar.core.CalendarState
import app.lorsaza.calendar.core.DisplayChangeKind
import app.lorsaza.calendar.core.DisplayConfigurationAction
import app.lorsaza.calendar.core.EventStatus
import app.lorsaza.calendar.core.status
import app.lorsaza.calendar.core.CalendarTaskEditor
import app.lorsaza.calendar.core.CalendarTaskPolicy
import app.lorsaza.calendar.core.CalendarZones
import app.lorsaza.calendar.core.EventException
import app.lorsaza.calendar.core.Occurrence
import app.lorsaza.calendar.core.Snapshot
import app.lorsaza.calendar.core.calendarErrorText
import app.lorsaza.calendar.core.calendarText
import app.lorsaza.calendar.core.localCalendarPresentation
import app.lorsaza.calendar.core.localCalendarReferenceToolbar
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID

/**
 * Holds everything one composition of the root needs. `state` is a function rather than a value so
 * each read inside the composable gets the model's current state, and `now` fixes the instant used
 * for today, weather freshness and clocks.
 */
private class CalendarDisplayRootContent(
    private val model: CalendarModel,
    private val now: Instant,
    private val snapshot: Snapshot?,
    private val state: () -> CalendarState,
    private val context: Context,
) {
    /**
     * Shows the setup flow until the display is paired, and a loading screen until a snapshot
     * exists. Only after both checks does it build the per-device view state and render the
     * selected tab, followed by at most one editor.
     */
    @Composable
    operator fun invoke() {
        // Returns early, so none of the remembered state below is created for an unpaired display.
        if (!state().paired) {
            CalendarDisplaySetup(model, state(), now)
            return
        }
        // With no snapshot yet, it shows a centred placeholder with the model's error text, or an
        // offline-preparation hint when there is no error, and a retry button that calls
        // `model.refresh()`.
        val value = snapshot ?: run {
            Box(
                modifier = Modifier.fillMaxSize().background(CalendarDesign.canvas),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(calendarText("Opening your family calendar"), style = MaterialTheme.typography.headlineMedium)
                    Text(
                        state().error?.let(::calendarErrorText)
                            ?: calendarText("Connect once to prepare this display for offline use."),
                    )
                    Button({ model.refresh() }) { Text(calendarText("Retry")) }
                }
            }
            return
        }
        val householdId = value.household.id
        val zone = value.household.timeZone
        val device = model.displayState
        val config = device?.configuration
        // Remembered so the preferences object is looked up once per composition rather than on
        // every recomposition.
        val localPreferences = remember<SharedPreferences> { context.getSharedPreferences("calendar-display-view", Context.MODE_PRIVATE) }
        // With no display state yet, the household id stands in as the key. Every preference key
        // and every `rememberSaveable(deviceId)` below hangs off it, so a change of device
        // discards and reloads all per-device view state.
        val deviceId = device?.id ?: householdId
        var tab by rememberSaveable(deviceId) {
            mutableStateOf(
                localPreferences.getString("$deviceId:tab", "overview") ?: "overview",
            )
        }
        // A new toolbar host is created whenever the tab changes, so each tab starts with an empty
        // reference toolbar.
        val menuHost = remember(tab) { CalendarReferenceToolbarHost() }
        // Stored values outside the four known modes fall back to "week". This keeps
        // `DisplayMode.daySpan` and the range maths from seeing an unknown mode.
        var mode by rememberSaveable(deviceId) {
            mutableStateOf(
                localPreferences.getString("$deviceId:mode", "week")
                    ?.takeIf { it in listOf("day", "week", "month", "agenda") }
                    ?: "week",
            )
        }
        // With no stored layout, "cards" is chosen when at least one non-deleted event record
        // exists and "timeline" otherwise. An unknown stored value is treated as missing.
        var layout by rememberSaveable(deviceId) {
            mutableStateOf(
                localPreferences.getString("$deviceId:layout", null)
                    ?.takeIf { it in listOf("cards", "timeline") }
                    ?: if (value.records.any { it.kind == "event" && !it.deleted }) "cards" else "timeline",
            )
        }
        val scroll = rememberScrollState()
        // Each switch of tab or mode scrolls the shared scroll state back to the top. Without it,
        // the new body would open at the old body's offset.
        LaunchedEffect(tab, mode) { scroll.scrollTo(0) }
        // Today in the household's time zone, not the device's. It serves as the fallback for
        // every date below and as the target of the "now" and home actions.
        val branchDate = CalendarZones.local(now, zone).toLocalDate()
        val dateKey = "$deviceId:browsed-date"
        // The current key wins over the older `:date` key. A value that is empty or fails
        // `LocalDate.parse` becomes null, and null means "follow today", so the parse at the next
        // step cannot throw.
        var browsedDateText by rememberSaveable(deviceId) {
            // An older stored date is only carried over when it is not today.
            val preferred = localPreferences.getString("$deviceId:date", null)?.takeIf { it != branchDate.toString() }
            mutableStateOf(
                localPreferences.getString(dateKey, preferred)
                    ?.takeIf { value -> value.isNotEmpty() && runCatching { LocalDate.parse(value) }.isSuccess }
            )
        }
        val date = browsedDateText?.let(LocalDate::parse) ?: branchDate
        var jumpedDateText by rememberSaveable(deviceId) { mutableStateOf<String?>(null) }
        // Only `dateSelected` sets the jumped date. Previous, next and now clear it, so family
        // tasks and meals fall back to today after paging.
        val selectedDate = jumpedDateText?.let(LocalDate::parse) ?: branchDate
        var titleFilter by rememberSaveable(deviceId) { mutableStateOf("") }
        var memberFilter by rememberSaveable(deviceId) { mutableStateOf("") }
        var calendarFilter by rememberSaveable(deviceId) { mutableStateOf("") }
        var categoryFilter by rememberSaveable(deviceId) { mutableStateOf("") }
        var filters by rememberSaveable(deviceId) { mutableStateOf(false) }
        var settings by remember(deviceId) { mutableStateOf(false) }
        var searching by remember(deviceId) { mutableStateOf(false) }
        var detail by remember(deviceId) { mutableStateOf(false) }
        var micro by remember(deviceId) { mutableStateOf(false) }
        var tools by remember(deviceId) { mutableStateOf(false) }
        var familyItem by rememberSaveable(deviceId) { mutableStateOf("general") }
        var personalEditor by remember(deviceId) { mutableStateOf<String?>(null) }
        var personalDefinition by remember(deviceId) { mutableStateOf<JsonObject?>(null) }
        var editRecord by remember(deviceId) { mutableStateOf<CalendarRecord?>(null) }
        var eventDateText by remember(deviceId) { mutableStateOf<String?>(null) }
        var prefilledTaskOccurrence by remember(deviceId) { mutableStateOf<CalendarDraft?>(null) }
        var quickTaskSelection by remember(deviceId) { mutableStateOf<DisplayTimeSelection?>(null) }
        val presentation = localCalendarPresentation.current
        // Rebuilt only when the presentation locale changes. `applicationContext` is a
        // configuration context whose locale is the app's chosen language, so resource strings
        // read through it follow the app setting rather than the system locale.
        val applicationLocale = remember(presentation.locale) { Locale.forLanguageTag(presentation.locale) }
        val applicationContext = remember(presentation.locale) {
            Configuration(context.resources.configuration).apply { setLocale(applicationLocale) }
                .let(context::createConfigurationContext)
        }
        val twelveHour = presentation.twelve
        // The month grid range is used only on the calendar tab in month mode. Every other
        // combination goes through `range` with the configured week-from-today flag and a day
        // count that defaults to 7 when no configuration exists.
        val scope = if (tab == "calendar" && mode == "month") {
            CalendarDisplayMath.monthRange(date, presentation.firstDay)
        } else {
            CalendarDisplayMath.range(
                when (tab) {
                    "overview" -> branchDate
                    "family" -> selectedDate
                    else -> date
                },
                mode,
                presentation.firstDay,
                config?.weekFromToday == true,
                config?.weekDays?.toInt() ?: 7,
            )
        }
        val recordsById = remember(value.records) { value.records.associateBy { it.id } }
        // Ids of entities with queued outbox changes, used to mark items as not yet confirmed. It
        // is an empty set when there is no replica.
        val pending = model.replica?.outbox?.map { it.entityId }?.toSet().orEmpty()
        // Keyed on the replica's occurrences and window bounds as well as the snapshot. A replica
        // sync that widens the window recomputes the visible occurrences even when the records
        // themselves are unchanged.
        val base = remember(
            value.records,
            value.eventExceptions,
            zone,
            scope,
            model.replica?.occurrences,
            model.replica?.windowFrom,
            model.replica?.windowThrough,
        ) {
            CalendarDisplayMath.visibleOccurrences(value, scope, model.replica)
        }
        // One exception per (series id, recurrence date) pair. If two share a pair, `associateBy`
        // keeps the last one.
        val overrideByKey = remember(value.eventExceptions) {
            value.eventExceptions.orEmpty().associateBy { it.seriesId to it.recurrenceDate }
        }
        // Category appearance of the occurrence's record with its exception patch applied.
        fun appearance(occurrence: Occurrence) = recordsById[occurrence.seriesId]?.let { record ->
            CalendarCategoryPolicy.resolve(
                patchedRecord(record, overrideByKey[occurrence.seriesId to occurrence.recurrenceDate]),
                occurrence.recurrenceDate ?: occurrence.localDate,
                value.records,
                presentation.language,
            )
        }
        // Merges the policy's category choices with the titles resolved for occurrences in range.
        // Blank titles are dropped, and the rest are de-duplicated and sorted alphabetically.
        val categories = remember(value.records, base, overrideByKey, presentation.language) {
            (
                CalendarCategoryPolicy.choices(value.records, presentation.language).map { it.title } +
                    base.map { appearance(it)?.title ?: "" }
                )
                .filter { it.isNotBlank() }
                .distinct()
                .sorted()
        }
        // Works in four steps: it overlays each occurrence's resolved colour and category, keeps
        // those that match the exact category filter and the phone matcher (given the instance's
        // exception patch), re-applies the resolved colour, and sorts by start and then category.
        // Example: with category filter "Sport", an occurrence whose record resolves to "School"
        // is dropped before the matcher runs.
        val visible = remember(
            value.records,
            base,
            titleFilter,
            memberFilter,
            calendarFilter,
            categoryFilter,
            recordsById,
            overrideByKey,
            presentation.language,
        ) {
            base
                .map { occurrence ->
                    val role = appearance(occurrence)
                    occurrence.copy(
                        color = role?.color ?: occurrence.color,
                        category = role?.title ?: occurrence.category,
                    )
                }
                .filter { occurrence ->
                    val categoryMatches = categoryFilter.isEmpty() ||
                        appearance(occurrence)?.title == categoryFilter
                    categoryMatches && CalendarPhoneMath.matches(
                        occurrence,
                        recordsById[occurrence.seriesId],
                        titleFilter,
                        memberFilter,
                        calendarFilter,
                        overrideByKey[occurrence.seriesId to occurrence.recurrenceDate]?.patch,
                    )
                }
                .map { occurrence -> occurrence.copy(color = appearance(occurrence)?.color ?: occurrence.color) }
                .sortedWith(compareBy<Occurrence> { it.start }.thenBy { it.category })
        }
        val canEdit = model.canEditSharedDisplay
        // Setting `personalEditor` is what makes the editor section at the end of `invoke` compose
        // an editor. The other fields seed it. Without an explicit time, the calendar tab passes
        // the browsed date and other tabs pass the selected date.
        fun openEditor(
            kind: String,
            record: CalendarRecord? = null,
            time: String? = null,
            draft: CalendarDraft? = null,
            definition: JsonObject? = null,
        ) {
            // The quick time selection is always cleared first, so a new editor never inherits
            // one.
            quickTaskSelection = null
            personalDefinition = definition
            personalEditor = kind
            editRecord = record
            eventDateText = time ?: if (tab == "calendar") date.toString() else selectedDate.toString()
            prefilledTaskOccurrence = draft
        }
        // Maps the tab to an editor kind: lists, meals and tasks get their own kinds, and every
        // other tab, the overview included, creates an event. Only tasks get a prepared
        // definition, built for the browsed date.
        fun addItem() {
            // On the family tab, the hub's chosen section (tasks, lists, meals) names what is added.
            val tab = if (tab == "family") familyItem else tab
            val definition = if (tab == "tasks") {
                CalendarTaskPolicy.definition("", date.toString())
            } else {
                null
            }
            val kind = when (tab) {
                "lists" -> "list"
                "meals" -> "meal"
                "tasks" -> "task"
                else -> "event"
            }
            openEditor(kind, definition = definition)
        }

        // Writes the view choices back whenever one changes. When `browsedDateText` is null,
        // `putString` with a null value removes the key, so the next start follows today again.
        LaunchedEffect(
            deviceId,
            tab,
            mode,
            layout,
            browsedDateText,
        ) {
            localPreferences.edit {
                putString("$deviceId:tab", tab)
                putString("$deviceId:mode", mode)
                putString("$deviceId:layout", layout)
                putString(dateKey, browsedDateText)
            }
        }
        // When the member or calendar lists change, a member filter whose id matches neither a
        // member nor a calendar is dropped together with the title filter. An empty filter is
        // always kept.
        LaunchedEffect(
            value.members,
            value.calendars,
        ) {
            val valid = memberFilter.isEmpty() ||
                value.members.any { member -> member.id == memberFilter } ||
                value.calendars.orEmpty().any { calendar -> calendar.id == memberFilter }
            if (!valid) {
                memberFilter = ""
                titleFilter = ""
            }
        }

        // A blank or missing configured name falls back to the household id, upper-cased with the
        // app locale.
        val configuredName = config?.name?.ifBlank { householdId.uppercase(applicationLocale) }
            ?: householdId.uppercase(applicationLocale)
        // Runs when the records change, after `recordsById` has been rebuilt for them. An open
        // record editor is handed the latest copy of its record. If the record has disappeared,
        // the editor closes, unless it was opened from a prefilled draft.
        LaunchedEffect(value.records) {
            val editing = editRecord ?: return@LaunchedEffect
            val latest = recordsById[editing.id]
            if (latest == null) {
                if (prefilledTaskOccurrence == null) personalEditor = null
            } else {
                editRecord = latest
            }
        }
        val status = state()
        fun numberText(value: Number): String = CalendarPresentationPolicy.number(value, presentation.locale)

        // Offline takes priority over pending changes. Example: online with 3 pending gives "3
        // changes saved · waiting for confirmation", with the count formatted for the presentation
        // locale.
        val deviceLine = when {
            status.offline -> label(context, applicationContext, "offline")
            status.pending > 0 -> calendarText(
                "{0} changes saved · waiting for confirmation",
                listOf(numberText(status.pending)),
            )
            else -> calendarText("Up to date")
        }
        // Null when there is no replica, no weather usable at `now`, or no current temperature.
        // Otherwise the Celsius value is converted to the chosen unit, and the suffix is °F only
        // for "fahrenheit".
        val temperatureText = model.replica
            ?.let { replica -> CalendarPresentationPolicy.usableWeather(replica, now.toEpochMilli())?.current?.temperatureC }
            ?.let { celsius ->
                val temperature = kotlin.math.round(CalendarPresentationPolicy.temperature(celsius, presentation.values.temperatureUnit)).toInt()
                numberText(temperature) + if (presentation.values.temperatureUnit == "fahrenheit") "°F" else "°C"
            }
        CompositionLocalProvider(localCalendarReferenceToolbar provides menuHost) {
          Column(Modifier.fillMaxSize().background(CalendarDesign.canvas)) {
            val wall = CalendarZones.local(now, zone)
            CalendarDisplayHeader(configuredName, CalendarPresentationPolicy.clock(wall.hour, wall.minute, twelveHour, presentation.locale), temperatureText, deviceLine, tab, { label(context, applicationContext, it) }) { tab = it }
            // Any tab value other than the three named ones, including "calendar" and unknown
            // stored text, renders the calendar body.
            when (tab) {
                "overview" ->
                    CalendarDisplayOverview(
                        modifier = Modifier.fillMaxSize(),
                        householdId = configuredName,
                        today = branchDate,
                        scrollState = scroll,
                        weatherText = temperatureText,
                        status = deviceLine,
                        showStatus = config?.showStatus != false,
                        showWeather = config?.showWeather != false,
                        showContinue = config?.showContinue != false,
                        showUpNext = config?.showUpNext != false,
                        weatherObservedAt = config?.weatherObservedAt,
                        now = now,
                        timeZone = zone,
                        twelveHour = twelveHour,
                        occurrences = visible.filter { it.status == EventStatus.Active },
                        zoneText = config?.timezoneText?.ifBlank { zone } ?: zone,
                        temperatureUnit = presentation.values.temperatureUnit,
                        approximateLocation = presentation.approximateLocation,
                        recordsById = recordsById,
                        pending = pending,
                    ) {
                        // The overview's continue action opens the calendar in week mode at today.
                        tab = "calendar"
                        mode = "week"
                        browsedDateText = branchDate.toString()
                    }

                "family" ->
                    CalendarDisplayFamilyHub(
                        modifier = Modifier.fillMaxSize(),
                        date = selectedDate,
                        selectedId = familyItem,
                        scrollState = scroll,
                        occurrences = visible,
                        zoneId = zone,
                        twelveHour = twelveHour,
                        calendarEditor = canEdit,
                        pending = pending,
                        recordsById = recordsById,
                        recipes = value.recipes,
                        mealIdeas = value.mealIdeaTemplates.sortedBy { it.definition["name"].text.lowercase(applicationLocale) },
                        mealPreferences = value.mealPreferences,
                        listTemplates = value.listTemplates.sortedBy { it.definition["title"].text.lowercase(applicationLocale) },
                        lists = value.lists.sortedBy { it.definition["title"].text.lowercase(applicationLocale) },
                        selectItem = { familyItem = it },
                        useTaskTemplate = { item ->
                            val start = selectedDate.toString()
                            val definition = CalendarTaskPolicy.definition(
                                templateType = "record",
                                templateId = item.id,
                                startDate = start,
                            )
                            openEditor(
                                "task",
                                definition = definition,
                            )
                        },
                        saveMealPlan = { planDate, slot, recipe ->
                            if (canEdit) {
                                model.saveDraft(
                                    CalendarDraft(
                                        id = UUID.randomUUID().toString(),
                                        baseRevision = 0,
                                        scope = "series",
                                        requestId = UUID.randomUUID().toString(),
                                        newSeriesId = "",
                                        updatedAt = Instant.now().toString(),
                                        kind = "meal",
                                        data = buildJsonObject {
                                            put("date", planDate)
                                            if (slot == "planned") {
                                                put("planned", true)
                                            } else {
                                                put("slot", slot)
                                            }
                                            put("recipeId", recipe.id)
                                        },
                                    ),
                                )
                            } else {
                                model.requestDisplayCollaborationChange(
                                    DisplayChangeKind.Meals,
                                    buildJsonObject {
                                        put("action", "save")
                                        put("date", planDate)
                                        if (slot == "planned") {
                                            put("planned", true)
                                        } else {
                                            put("slot", slot)
                                        }
                                        put("recipeId", recipe.id)
                                    },
                                )
                            }
                        },
                        openEvent = { occurrence ->
                            recordsById[occurrence.seriesId]
                                ?.let { openEditor("event", it, occurrence.localDate) }
                        },
                        editRecord = { record ->
                            openEditor(record.kind, record = record)
                        },
                        addRecord = { addItem() },
                        changeTask = { record, completed ->
                            if (canEdit) {
                                // The selected date is passed as the day on which completion
                                // applies, so a jumped date changes which day is marked done.
                                model.setTaskCompleted(record, completed, selectedDate)
                            } else {
                                model.requestDisplayCollaborationChange(
                                    DisplayChangeKind.Tasks,
                                    buildJsonObject {
                                        put("action", "setCompleted")
                                        put("itemId", record.id)
                                        put("completed", completed)
                                        put("date", selectedDate.toString())
                                    },
                                )
                            }
                        },
                        changeList = { record, itemId, checked ->
                            if (canEdit) model.setListItemChecked(record, itemId, checked)
                            else model.requestDisplayCollaborationChange(
                                DisplayChangeKind.Lists,
                                buildJsonObject {
                                    put("action", "setChecked")
                                    put("listId", record.id)
                                    put("itemId", itemId)
                                    put("checked", checked)
                                },
                            )
                        },
                    )

                "settings" ->
                    CalendarDisplaySettings(
                        model = model,
                        modifier = Modifier.fillMaxSize(),
                        scrollState = scroll,
                        householdId = configuredName,
                        version = BuildConfig.VERSION_NAME,
                        buildCode = BuildConfig.VERSION_CODE,
                        deviceId = deviceId,
                        calendars = value.calendars?.size ?: 0,
                        records = value.records.size,
                        state = status,
                        observedAt = config?.observedAt,
                        now = now,
                        timeZone = zone,
                        twelveHour = twelveHour,
                        pendingCount = pending.size,
                        configuration = config,
                        presentation = presentation.values,
                        editing = canEdit,
                        openHome = {
                            tab = "overview"
                            mode = "week"
                            browsedDateText = branchDate.toString()
                        },
                        checkDevice = { model.saveDisplayConfiguration(DisplayConfigurationAction.CheckNow) },
                        renameDevice = { name -> model.saveDisplayConfiguration(DisplayConfigurationAction.Rename, name) },
                        review = { model.reviewDisplay(selectedDate) },
                        updateConfiguration = { values ->
                            model.saveDisplayConfiguration(DisplayConfigurationAction.Appearance, values)
                        },
                        updatePresentation = { values -> model.saveDisplayPresentation(values) },
                        requestConfiguration = { action, values ->
                            model.requestDisplayConfigurationChange(action, values)
                        },
                        requestForget = model::requestForget,
                    )

                else -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(CalendarPhoneTokens.spacing),
                ) {
                    // Displays without edit rights show their outstanding collaboration requests
                    // above the calendar and may cancel them.
                    if (!canEdit) {
                        CalendarDisplayApprovalStrip(
                            changes = status.pendingChanges,
                            models = value.members,
                            currentMember = null,
                            peopleText = presentation.values.peopleText,
                            modifier = Modifier.fillMaxWidth(),
                            onCancel = model::cancelCollaborationChange,
                        )
                    }
                    CalendarDisplayCalendarContent(
                        stateDatabase = model.stateDatabase,
                        snapshot = value,
                        mode = mode,
                        date = date,
                        firstDay = presentation.firstDay,
                        layout = layout,
                        scrollState = scroll,
                        occurrences = visible,
                        canEditOccurrence = { category -> category.status == EventStatus.Active },
                        micro = micro,
                        detail = detail,
                        approximateLocation = presentation.approximateLocation,
                        timeFormat = presentation.values.timeFormat,
                        weekDays = config?.weekDays ?: 7L,
                        zoneId = zone,
                        twelveHour = twelveHour,
                        pending = pending,
                        grammarSize = presentation.values.grammarSize,
                        coachText = { start, end ->
                            calendarText(
                                "Drag from {0} to {1} to plan this time.",
                                listOf(clockText(zone, twelveHour, presentation.locale, start), clockText(zone, twelveHour, presentation.locale, end)),
                            )
                        },
                        modeSelected = { mode = it },
                        previous = {
                            val previous = if (mode == "month") date.minusMonths(1) else date.minusDays(DisplayMode.daySpan(mode))
                            browsedDateText = previous.toString()
                            jumpedDateText = null
                        },
                        now = {
                            browsedDateText = branchDate.toString()
                            jumpedDateText = null
                        },
                        next = {
                            val next = if (mode == "month") date.plusMonths(1) else date.plusDays(DisplayMode.daySpan(mode))
                            browsedDateText = next.toString()
                            jumpedDateText = null
                        },
                        dateSelected = { selected ->
                            browsedDateText = selected.toString()
                            jumpedDateText = selected.toString()
                        },
                        toggleMicro = { micro = it },
                        toggleDetail = { detail = it },
                        layoutSelected = { layout = it },
                        createOnTimeline = { start, end ->
                            openEditor(
                                "event",
                                time = "${start}/${end}",
                            )
                        },
                        hasFilter = categoryFilter.isNotEmpty() || calendarFilter.isNotEmpty() ||
                            titleFilter.isNotEmpty() || memberFilter.isNotEmpty(),
                        categoryName = categoryFilter,
                        categories = categories,
                        calendarName = calendarFilter,
                        titleQuery = titleFilter,
                        memberName = memberFilter,
                        refresh = { model.refresh() },
                        categoryFilter = { categoryFilter = it },
                        calendarFilter = { calendarFilter = it },
                        titleFilter = { titleFilter = it },
                        memberFilter = { memberFilter = it },
                        clearFilters = {
                            calendarFilter = ""
                            categoryFilter = ""
                            titleFilter = ""
                            memberFilter = ""
                        },
                        resetFilters = {
                            calendarFilter = ""
                            categoryFilter = ""
                            titleFilter = ""
                            memberFilter = ""
                        },
                        weatherText = temperatureText,
                        editOccurrence = { occurrence ->
                            recordsById[occurrence.seriesId]
                                ?.let { openEditor("event", it, occurrence.localDate) }
                        },
                    )
                }
            }
          }
        }
        // At most one editor is composed, after the tab body, chosen by `personalEditor`. Null
        // composes nothing.
        val editKind = personalEditor
        if (editKind in listOf("task", "taskTemplate")) {
            val editing = editRecord
            val occurrenceTime = prefilledTaskOccurrence
            // Keying on kind, record id and draft id throws away the editor's internal state
            // whenever a different item is opened, instead of reusing the previous form.
            key(editKind, editing?.id, occurrenceTime?.id) {
                CalendarTaskEditor(
                    model = model,
                    state = state(),
                    kind = editKind!!,
                    record = editing,
                    saved = occurrenceTime,
                    initial = personalDefinition,
                    onParent = { personalEditor = null; tab = "family" },
                    onDismiss = {
                        personalEditor = null
                        prefilledTaskOccurrence = null
                        personalDefinition = null
                    },
                )
            }
        } else if (editKind == "event") {
            val editing = editRecord
            val occurrenceTime = eventDateText
            val occurrenceDraft = prefilledTaskOccurrence
            // The event editor is keyed on the initial time text too, so opening the same record
            // on another date starts fresh.
            key(editing?.id, occurrenceTime, occurrenceDraft?.id) {
                // A new event starts on the chosen day, or in the time span dragged on the timeline.
                val initialDraft = remember { occurrenceDraft ?: if (editing == null) newEventDraft(value, occurrenceTime ?: branchDate.toString()) else null }
                CalendarEventEditor(
                    model = model,
                    state = state(),
                    record = editing,
                    recurrenceDate = occurrenceTime.takeIf { editing != null },
                    draft = initialDraft,
                    onDismiss = {
                        personalEditor = null
                        prefilledTaskOccurrence = null
                        quickTaskSelection = null
                    },
                )
            }
        } else if (editKind in listOf("list", "item", "listTemplate", "recipe", "meal", "mealPreferences")) {
            val editing = editRecord
            val occurrenceDraft = prefilledTaskOccurrence
            key(editKind, editing?.id, occurrenceDraft?.id) {
                CalendarCollaborationEditor(
                    model = model,
                    state = state(),
                    kind = editKind!!,
                    existing = editing,
                    initialDraft = occurrenceDraft,
                    initialDefinition = personalDefinition,
                    onClosed = {
                        personalEditor = null
                        prefilledTaskOccurrence = null
                        personalDefinition = null
                    },
                )
            }
        } else if (editKind != null) key(editKind, editRecord?.id, prefilledTaskOccurrence?.id) {
            // Any kind not handled above falls back to the generic record editor, starting on
            // today when no time was given.
            DisplayRecordEditor(model, state(), kind = editKind, existing = editRecord, initialDraft = prefilledTaskOccurrence, initialDate = eventDateText ?: branchDate.toString()) {
                personalEditor = null
                prefilledTaskOccurrence = null
            }
        }
    }
}

/**
 * The paired display's screen at the instant now: MainActivity's host shows it once a device
 * credential exists.
 */
@Composable
internal fun CalendarDisplayRootContent(model: CalendarModel, now: Instant) {
    val state by model.state.collectAsState()
    CalendarDisplayRootContent(model, now, state.snapshot, { model.state.value }, LocalContext.current)()
}

/**
 * A new event's draft on day ("2026-12-17", from 09:00 to 10:00) or over a span of two instants
 * ("start/end"), in the household's time zone.
 */
private fun newEventDraft(snapshot: Snapshot, time: String): CalendarDraft {
    val zone = snapshot.household.timeZone
    val span = time.split('/').takeIf { it.size == 2 }?.map { CalendarZones.local(Instant.parse(it), zone) }
    val from = span?.first()?.toLocalDate()?.toString() ?: time.take(10)
    val through = span?.last()?.toLocalDate()?.toString() ?: from
    val data = CalendarPhoneMath.quickData("", from, through, span?.first()?.toLocalTime()?.toString() ?: "09:00",
        span?.last()?.toLocalTime()?.toString() ?: "10:00", false, zone, "", emptyList(), false)
    return CalendarDraft(UUID.randomUUID().toString(), "event", null, 0, null, data, "series", null, UUID.randomUUID().toString(),
        UUID.randomUUID().toString(), Instant.now().toString())
}

/**
 * Formats the date in the medium localized style of the given locale.
 */
private fun titleDate(locale: Locale, date: LocalDate): String =
    date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale))

/**
 * Parses an ISO-8601 instant, converts it to the given zone, and formats only hour and minute
 * using the twelve-hour flag and locale.
 */
private fun clockText(zone: String, twelve: Boolean, locale: String, value: String): String {
    val time = CalendarZones.local(Instant.parse(value), zone)
    return CalendarPresentationPolicy.clock(time.hour, time.minute, twelve, locale)
}

/**
 * Chooses the time label for an event on a given day: all-day events get the localized all-day
 * label, events that began on an earlier day show "Until" their end time, and the rest show their
 * start time. Example: an event from 22:00 to 02:00 the next day shows "22:00 →" on its first day
 * and "Until 02:00" on the second.
 */
private fun eventClockText(
    zone: String,
    context: Context,
    shownContext: Context,
    twelve: Boolean,
    locale: String,
    event: Occurrence,
    date: LocalDate,
): String =
    when {
        event.allDay -> label(context, shownContext, "all_day")
        CalendarZones.local(Instant.parse(event.start), zone).toLocalDate() < date ->
            calendarText("Until {0}", listOf(clockText(zone, twelve, locale, event.end)))
        else -> clockText(zone, twelve, locale, event.start) +
            if (CalendarZones.local(Instant.parse(event.end), zone).toLocalDate() > date) " →" else ""
    }

/**
 * "overview" always uses the shared calendar text. Other values look up a string resource named
 * "cal_" plus the value. The id is found through `context`, but the text is read through
 * `shownContext`, so it follows that context's locale.
 */
private fun label(context: Context, shownContext: Context, value: String): String =
    if (value == "overview") {
        calendarText("Overview")
    } else {
        val resource = context.resources.getIdentifier(
            "cal_$value",
            "string",
            context.packageName,
        )
        // `getIdentifier` returns 0 when no such resource exists. The value is then shown with its
        // first letter upper-cased, so "offline" becomes "Offline".
        if (resource == 0) {
            value.replaceFirstChar { character -> character.uppercase(Locale.ROOT) }
        } else {
            shownContext.getString(resource)
        }
    }

/**
 * Merges the exception patch over the record's data, with patch keys replacing existing ones. With
 * no exception, the record is copied with unchanged data.
 */
private fun patchedRecord(record: CalendarRecord, override: EventException?): CalendarRecord =
    record.copy(data = JsonObject(record.data + (override?.patch ?: emptyMap())))
