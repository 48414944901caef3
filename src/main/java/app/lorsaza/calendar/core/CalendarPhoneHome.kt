/*
 * Builds the phone home screen and the paired-device hub in Compose. CalendarPhoneHome reads the
 * state's snapshot and shows one of three views: a media gallery, the shared lists, or an agenda
 * of upcoming events. Saveable local state holds the chosen tab, the view, the member filter and
 * the list status filter. CalendarPhoneDeviceHub shows a header for one device, then a two-column
 * grid built from calendarHubEntries, with a summary line per module counted from the snapshot.
 * Both screens share CalendarGlyph, which maps a kind key to a drawable, and
 * CalendarMemberInitials, which draws tinted initial badges.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.YearMonth
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Ordered key-to-label pairs for the device hub grid. Each key is used as the glyph kind, passed
 * to open, built into the test tag and looked up with getValue in the hub's summary map, so a new
 * key also needs a summary entry. A key's position in this list sets its tile colour.
 */
internal val calendarHubEntries = listOf(
    "calendar" to "Calendar",
    "lists" to "Shared lists",
    "tasks" to "Chores",
    "rewards" to "Rewards",
    "photos" to "Family photos",
    "history" to "History",
    "meals" to "Meals",
    "connections" to "External calendar sources",
    "family" to "Members",
    "settings" to "Settings"
)

@Composable
internal fun CalendarGlyph(kind: String, size: Int = 24, color: Color = CalendarDesign.ink) {
    // Any kind not listed falls through to the settings icon. Some kinds share a drawable:
    // "device-hub" and "devices" both use the frame icon, and "home" and "overview" both use the
    // home icon.
    val resource = when (kind) {
        "account" -> R.drawable.calendar_icon_person
        "add" -> R.drawable.calendar_icon_add
        "calendar" -> R.drawable.calendar_icon_calendar
        "connections" -> R.drawable.calendar_icon_sync
        "device-hub" -> R.drawable.calendar_icon_frame
        "devices" -> R.drawable.calendar_icon_frame
        "family" -> R.drawable.calendar_icon_members
        "filter" -> R.drawable.calendar_icon_tune
        "history" -> R.drawable.calendar_icon_history
        "home" -> R.drawable.calendar_icon_home
        "keyboard" -> R.drawable.calendar_icon_keyboard
        "lists" -> R.drawable.calendar_icon_card
        "meals" -> R.drawable.calendar_icon_clock
        "overview" -> R.drawable.calendar_icon_home
        "photos" -> R.drawable.calendar_icon_photos
        "qr" -> R.drawable.calendar_icon_qr
        "rewards" -> R.drawable.calendar_icon_star
        "share" -> R.drawable.calendar_icon_share
        "tasks" -> R.drawable.calendar_icon_check_box
        else -> R.drawable.calendar_icon_settings
    }
    // The content description is null, so the icon is decorative and labels come from the
    // surrounding control.
    Icon(painterResource(resource), null, Modifier.size(size.dp), tint = color)
}

/**
 * The connect flag only chooses between two drawables. The image has no content description.
 */
@Composable
internal fun CalendarFamilyIllustration(connect: Boolean = false, modifier: Modifier = Modifier) =
    Image(
        painterResource(if (connect) R.drawable.calendar_connect_art else R.drawable.calendar_family_art),
        null, modifier
    )

/**
 * Renders nothing while the state has no snapshot. The callbacks hand navigation, creation and
 * opening of events and lists back to the caller.
 */
@Composable
internal fun CalendarPhoneHome(
    model: CalendarModel, state: CalendarState, navigate: (String) -> Unit, add: (String) -> Unit,
    openEvent: (CalendarRecord, String?) -> Unit, openList: (String) -> Unit
) {
    val s = state.snapshot ?: return
    // These values are keyed by household id, so switching household resets the tab, the view, the
    // member filter and the status filter. The filter panel toggle is not keyed and survives the
    // switch.
    val gallery = rememberSaveable(s.household.id) { mutableStateOf(false) }
    val lists = rememberSaveable(s.household.id) { mutableStateOf(false) }
    val member = rememberSaveable(s.household.id) { mutableStateOf("") }
    val filtering = rememberSaveable { mutableStateOf(false) }
    val status = rememberSaveable(s.household.id) { mutableStateOf("All") }
    val presentation = LocalCalendarPresentation.current
    // Every role except "viewer" may create. This gates both the New list and the New event
    // buttons.
    val canCreate = s.household.role != "viewer"
    // Drop the member filter once that member is no longer part of the household.
    LaunchedEffect(s.members) {
        // An empty string means no member filter. The effect runs again whenever the members list
        // changes.
        if (member.value.isNotEmpty() && s.members.none { it.id == member.value }) member.value = ""
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        listOf("To-do", "Gallery").forEachIndexed { index, title ->
            val selected = gallery.value == (index == 1)
            Button(
                { gallery.value = index == 1 },
                Modifier.weight(1f).heightIn(min = 48.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selected) CalendarDesign.primary else CalendarDesign.palePurple,
                    contentColor = if (selected) Color.White else CalendarDesign.ink
                )
            ) { Text(calendarText(title)) }
        }
    }
    // The gallery replaces everything below it. The early return skips the filters, the lists and
    // the agenda.
    if (gallery.value) {
        CalendarMediaWorkspace(model, state)
        return
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        FilterChip(
            selected = !lists.value, onClick = { lists.value = false },
            label = { Text(calendarText("Calendar")) })
        FilterChip(
            selected = lists.value, onClick = { lists.value = true },
            label = { Text(calendarText("Shared lists")) })
        Spacer(Modifier.weight(1f))
        IconButton(
            { filtering.value = !filtering.value },
            Modifier.calendarDescription("Filter")
        ) { CalendarGlyph("filter") }
    }
    if (filtering.value) {
        @OptIn(ExperimentalLayoutApi::class)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The leading "All" chip clears only the member filter. It is selected whenever no
            // member is chosen.
            FilterChip(!member.value.isNotEmpty(), { member.value = "" }, label = { Text(calendarText("All")) })
            // Status chips appear only in the lists view. The chosen status is kept while the
            // calendar view is shown but has no effect there.
            if (lists.value) {
                listOf("All", "Remaining", "Completed").forEach {
                    FilterChip(
                        status.value == it, { status.value = it }, label = {
                            Text(calendarText(it))
                        }
                    )
                }
            }
            s.members.forEach { profile ->
                FilterChip(
                    member.value == profile.id, { member.value = profile.id },
                    label = { Text(profile.name) })
            }
        }
    }
    // Deleted records are left out of both views before any grouping or lookup.
    val activeRecords = s.records.filter { !it.deleted }
    if (lists.value) {
        // Items are grouped by their listId string. Items without one land under the null key,
        // which no list id matches.
        val itemsByListId = activeRecords.filter { it.kind == "item" }
            .groupBy { it.data["listId"]?.jsonPrimitive?.contentOrNull }
        // A list is hidden only when archived is exactly JSON true. "Remaining" needs at least one
        // item not marked completed true. "Completed" needs at least one item, with every item
        // completed. Example: three items with two done count as Remaining but not Completed. A
        // list with no items shows only under "All".
        val visible = activeRecords.filter { record ->
            if (record.kind != "list" || record.data["archived"] == JsonPrimitive(true)) return@filter false
            val items = itemsByListId[record.id].orEmpty()
            when (status.value) {
                "Remaining" -> items.any { it.data["completed"] != JsonPrimitive(true) }
                "Completed" -> items.isNotEmpty() && items.all {
                    it.data["completed"] == JsonPrimitive(true)
                }

                else -> true
            }
        }
        // The create button is drawn above the empty message, so it stays visible when there are
        // no lists.
        if (canCreate) CalendarPrimaryButton("New list", "add") { add("list") }
        // The message depends only on the status filter, and the member chips do not narrow this
        // view.
        if (visible.isEmpty()) CalendarHomeEmpty(
            if (status.value == "All") "Your family’s shared lists appear here." else "No matching lists"
        )
        visible.sortedWith(calendarCollaborationOrder).forEach { record ->
            val values = itemsByListId[record.id].orEmpty()
            // Drives the initials badges on the right of the card.
            val assigned = calendarListMemberIds(record.data)
            // Completed items are counted against all of the list's items. Two done out of three
            // renders as "2 / 3" after the category.
            val done = values.count { it.data["completed"] == JsonPrimitive(true) }
            // A missing or blank category shows the localized "Default".
            val category = (record.data["category"]?.jsonPrimitive?.contentOrNull ?: "")
                .ifBlank { calendarText("Default") }
            Surface(
                onClick = { openList(record.id) },
                shape = RoundedCornerShape(14.dp), color = CalendarDesign.paleGreen,
                modifier = Modifier.fillMaxWidth().testTag("calendar.home.list.${record.id}")
            ) {
                Row(
                    Modifier.padding(15.dp), Arrangement.spacedBy(12.dp),
                    Alignment.CenterVertically
                ) {
                    CalendarGlyph("lists", color = CalendarDesign.primary)
                    Column(Modifier.weight(1f)) {
                        Text(
                            record.data["title"]?.jsonPrimitive?.contentOrNull ?: "",
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "$category · ${
                                calendarText(
                                    "{0} / {1}", listOf(done, values.size)
                                )
                            }", color = CalendarDesign.muted
                        )
                    }
                    // Shows at most three assigned members, in the household's member order,
                    // because the filter runs over s.members.
                    CalendarMemberInitials(s.members.filter { it.id in assigned }.take(3))
                }
            }
        }
    } else {
        // "Today" is taken in the household's time zone, not the device's. LocalDate.toString
        // gives an ISO yyyy-MM-dd key, the same form used by occurrence.localDate.
        val today = CalendarZones.local(Instant.now(), s.household.timeZone).toLocalDate()
        val todayKey = today.toString()
        val tomorrowKey = today.plusDays(1).toString()
        val seriesById = activeRecords.associateBy { it.id }
        // localDate is compared to todayKey as a string, and ISO dates with four-digit years sort
        // the same way as text. An occurrence is kept only if its series is a non-deleted record
        // and, when a member is chosen, that member is among its memberIds. The result is sorted
        // by start and capped at 45 before grouping into days.
        val occurrences = state.occurrences.filter { occurrence ->
            occurrence.localDate >= todayKey &&
                seriesById.containsKey(occurrence.seriesId) &&
                (member.value.isEmpty() || occurrence.memberIds.contains(member.value))
        }.sortedBy { it.start }.take(45)

        if (canCreate) CalendarPrimaryButton("New event", "add") { add("event") }
        if (occurrences.isEmpty()) CalendarHomeEmpty(
            if (member.value.isEmpty()) "No events yet" else "No matching events"
        )
        // groupBy keeps first-seen key order, so the day headers follow the sorted start order.
        occurrences.groupBy { it.localDate }.forEach { (day, values) ->
            val dateTitle = CalendarPresentationPolicy.civilDate(day, presentation.locale)
            Text(
                when (day) {
                    // A day equal to todayKey gets the "Today" prefix before the formatted date.
                    // The next day gets "Tomorrow", and other days show only the date.
                    todayKey -> "${calendarText("Today")} · $dateTitle"
                    tomorrowKey -> "${calendarText("Tomorrow")} · $dateTitle"
                    else -> dateTitle
                }, style = MaterialTheme.typography.titleMedium
            )
            values.forEach { occurrence ->
                val record = seriesById[occurrence.seriesId] ?: return@forEach
                // Timed occurrences parse start as an ISO instant, which throws on other formats.
                // The time is converted to the household zone and formatted with the user's
                // 12-hour preference and locale.
                val time = if (occurrence.allDay) calendarText("All day") else {
                    val zoned = CalendarZones.local(
                        Instant.parse(occurrence.start),
                        s.household.timeZone
                    )
                    CalendarPresentationPolicy.clock(
                        zoned.hour, zoned.minute,
                        presentation.twelve, presentation.locale
                    )
                }
                Surface(
                    onClick = { openEvent(record, occurrence.recurrenceDate) },
                    shape = RoundedCornerShape(12.dp), color = CalendarDesign.surface,
                    border = BorderStroke(1.dp, CalendarDesign.line),
                    modifier = Modifier.fillMaxWidth().testTag("calendar.home.event.${occurrence.id}")
                ) {
                    Row(
                        Modifier.padding(14.dp), Arrangement.spacedBy(12.dp),
                        Alignment.CenterVertically
                    ) {
                        Text(time, color = CalendarDesign.primary, fontWeight = FontWeight.SemiBold)
                        Text(occurrence.title, Modifier.weight(1f))
                        CalendarMemberInitials(s.members.filter { it.id in occurrence.memberIds }.take(3))
                    }
                }
            }
        }
        // Uses the same "calendar" key as the first hub entry.
        TextButton({ navigate("calendar") }) { Text(calendarText("Open calendar")) }
    }
}

/**
 * Full-width action with a 48dp minimum height. The white icon is followed by the localized title.
 */
@Composable
private fun CalendarPrimaryButton(title: String, icon: String, action: () -> Unit) =
    Button(action, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        CalendarGlyph(icon, color = Color.White); Spacer(Modifier.width(8.dp)); Text(calendarText(title))
    }

@Composable
internal fun CalendarMemberInitials(members: List<MemberProfile>) = Row(
    horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top
) {
    // If the member's colour string cannot be parsed, runCatching falls back to the primary
    // colour. The badge fill uses it at 20% alpha, and the badge shows the first character of the
    // name.
    members.forEach { member ->
        val color = runCatching { Color(android.graphics.Color.parseColor(member.color)) }
            .getOrDefault(CalendarDesign.primary)
        Box(
            Modifier.size(26.dp).background(color.copy(alpha = 0.2f), CircleShape)
                .calendarDescription(member.name), contentAlignment = Alignment.Center
        ) { Text(member.name.take(1), color = CalendarDesign.ink, fontWeight = FontWeight.SemiBold) }
    }
}

/**
 * The message passes through calendarText, so callers give the untranslated text.
 */
@Composable
private fun CalendarHomeEmpty(message: String) = Column(
    Modifier.fillMaxWidth().padding(vertical = 24.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.CenterHorizontally
) {
    CalendarFamilyIllustration(modifier = Modifier.size(158.dp, 105.dp))
    Text(calendarText(message), fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun CalendarPhoneDeviceHub(
    device: CalendarDevice, snapshot: Snapshot, replica: CalendarReplica?,
    lastSeen: String?, offline: Boolean, unpair: (() -> Unit)?, open: (String) -> Unit
) {
    // The current month is computed in the household's zone, so the month boundary follows that
    // zone.
    val monthDate = YearMonth.from(CalendarZones.local(Instant.now(), snapshot.household.timeZone))
    // The occurrence count runs from the first to the last day of the month. It is recomputed only
    // when one of these keys changes. monthDate is rebuilt on every recomposition but compares
    // equal within a month, so the cached count is kept.
    val monthlyEvents = remember(
        snapshot.household.timeZone,
        snapshot.records,
        snapshot.eventExceptions,
        replica,
        monthDate
    ) {
        CalendarDisplayMath.visibleOccurrences(
            snapshot,
            monthDate.atDay(1) to monthDate.atEndOfMonth(),
            replica
        ).size
    }
    // The same filtered list feeds the list and task counts below.
    val activeRecords = remember(snapshot.records) { snapshot.records.filter { !it.deleted } }

    // The palette cycles every four tiles across the grid.
    val colors = listOf(
        CalendarDesign.palePink,
        CalendarDesign.paleGreen,
        CalendarDesign.paleBlue,
        CalendarDesign.palePurple
    )
    // Maps each hub key to its subtitle. For lists, contentOrNull turns both the JSON boolean true
    // and the string "true" into "true", so either one excludes an archived list. Tasks count only
    // taskOccurrence records whose status is "open". Connections count non-deleted calendars that
    // have a sourceId, and a null calendars list counts as zero.
    val summary = mapOf(
        "calendar" to calendarText("This month · {0}", listOf(monthlyEvents)),
        "lists" to calendarText(
            "Shared lists · {0}", listOf(
                activeRecords.count {
                    it.kind == "list" && it.data["archived"]?.jsonPrimitive?.contentOrNull != "true"
                }
            )
        ),
        "tasks" to calendarText(
            "{0} remaining", listOf(
                activeRecords.count {
                    it.kind == "taskOccurrence" &&
                        it.data["status"]?.jsonPrimitive?.contentOrNull == "open"
                }
            )
        ),
        "rewards" to calendarText("Family rewards"),
        "photos" to calendarText("Send photos or videos"),
        "history" to calendarText("Sent by you"),
        "meals" to calendarText("Meal plan"),
        "connections" to calendarText(
            "External sources · {0}",
            listOf((snapshot.calendars ?: emptyList()).count { !it.deleted && it.sourceId != null })
        ),
        "family" to calendarText("Members · {0}", listOf(snapshot.members.size)),
        "settings" to calendarText("Display settings")
    )
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = CalendarDesign.paleBlue) {
        Row(
            Modifier.padding(18.dp), Arrangement.spacedBy(16.dp),
            Alignment.CenterVertically
        ) {
            CalendarGlyph("devices", 37, CalendarDesign.primary)
            Column(Modifier.weight(1f)) {
                Text(
                    device.name,
                    style = MaterialTheme.typography.titleLarge
                )
                CalendarDevicePresence(lastSeen, offline)
            }
            // The Unpair button appears only when the caller supplies an unpair action.
            unpair?.let { TextButton(it) { Text(calendarText("Unpair")) } }
        }
    }
    // chunked(2) turns the ten entries into five rows of two. An odd count would leave a single
    // tile in the last row, which takes the full row weight.
    calendarHubEntries.chunked(2).forEachIndexed { rowIndex, row ->
        Row(
            Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top
        ) {
            row.forEachIndexed { columnIndex, item ->
                Surface(
                    onClick = { open(item.first) }, shape = RoundedCornerShape(13.dp),
                    color = CalendarDesign.surface, border = BorderStroke(1.dp, CalendarDesign.line),
                    modifier = Modifier.weight(1f).heightIn(min = 72.dp)
                        .testTag("calendar.device.module.${item.first}")
                ) {
                    Row(
                        Modifier.padding(10.dp), Arrangement.spacedBy(8.dp),
                        Alignment.CenterVertically
                    ) {
                        // rowIndex * 2 + columnIndex is the entry's flat index. For example,
                        // "photos" at index 4 wraps to colors[0], palePink, and "meals" at index 6
                        // gets paleBlue.
                        val moduleColor = colors[(rowIndex * 2 + columnIndex) % colors.size]
                        Box(
                            Modifier.size(34.dp).background(moduleColor, RoundedCornerShape(9.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            // On pink tiles the glyph uses roseText, and on all other tiles it
                            // uses the primary colour.
                            CalendarGlyph(
                                item.first, 20,
                                if (moduleColor == CalendarDesign.palePink) CalendarDesign.roseText else CalendarDesign.primary
                            )
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(
                                calendarText(item.second),
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleSmall
                            )
                            // getValue throws if an entry's key has no summary.
                            Text(
                                summary.getValue(item.first),
                                color = CalendarDesign.muted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}
