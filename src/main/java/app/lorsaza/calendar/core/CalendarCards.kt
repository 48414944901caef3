/*
 * Renders calendar occurrences as cards: a tinted content card, a board of scrollable day columns,
 * and a phone timeline where timed events sit at their minute position in side-by-side lanes.
 * Times are stored as instant strings and turned into local clock times in the household zone
 * through CalendarZones.local, so every time here is relative to that zone. calendarCardTime gives
 * the time line for a card, and CalendarCategoryPolicy.resolve gives its colour, badge and title.
 * CalendarPhoneTimeAxis gets minute ranges and lane indexes from calendarCardTimelineSlots and
 * turns them into offsets and widths.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale

/**
 * Picks the time line for one event as seen from one day, testing cases in order. The two-sided
 * check must come before the one-sided ones, or a three-day event would read "Until" on its middle
 * day. Example: an event from yesterday 22:00 to today 09:00 gives "Until" 09:00, and today 18:00
 * to tomorrow gives "18:00 · Continues". Instant.parse throws on text it cannot read.
 */
fun calendarCardTime(event: Occurrence, day: LocalDate, zone: String, presentation: CalendarPresentationPolicy.Resolved): String {
    if (event.allDay) return calendarText("All day")
    val start = CalendarZones.local(Instant.parse(event.start), zone)
    val end = CalendarZones.local(Instant.parse(event.end), zone)
    // The event began before this day and ends after it, so it covers the whole day.
    if (start.toLocalDate() < day && end.toLocalDate() > day) return calendarText("Continues")
    if (start.toLocalDate() < day) return calendarText("Until {0}", calendarCardClock(presentation, end).let(::listOf))
    if (end.toLocalDate() > day) return "${calendarCardClock(presentation, start)} · ${calendarText("Continues")}"
    val first = calendarCardClock(presentation, start)
    val second = calendarCardClock(presentation, end)
    // Drop the start's AM/PM suffix when the end time carries the same one.
    val firstSuffix = Regex("""(?i)\s*(AM|PM)$""").find(first)?.value
    // The matched suffix includes its leading space. "9:00 AM" and "10:30 AM" give "9:00 – 10:30
    // AM", while "11:00 AM" and "1:00 PM" keep both suffixes. A 24-hour clock has no suffix to
    // match and stays as it is.
    val displayedFirst = if (firstSuffix != null && second.endsWith(firstSuffix, true)) first.dropLast(firstSuffix.length) else first
    return "$displayedFirst – $second"
}

/**
 * Formats only hour and minute, using the resolved 12-hour flag and locale, so seconds never show.
 */
private fun calendarCardClock(resolved: CalendarPresentationPolicy.Resolved, time: LocalDateTime): String =
    CalendarPresentationPolicy.clock(time.hour, time.minute, resolved.twelve, resolved.locale)

/**
 * parseColor throws on text it does not recognise, and runCatching turns any such failure,
 * including an empty string, into the primary design colour.
 */
fun calendarCategoryColor(value: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(value)) }.getOrElse { CalendarDesign.primary }

@Composable
fun CalendarContentCard(event: Occurrence, day: LocalDate, snapshot: Snapshot, record: CalendarRecord, pending: Boolean = false, highlighted: Boolean = false, muted: Boolean = false, onClick: () -> Unit) {
    val presentation = LocalCalendarPresentation.current
    // The appearance is rebuilt only when one of these keys changes. A matching event exception is
    // looked up by series and by recurrence date, with localDate standing in for events that do
    // not repeat.
    val appearance = remember(event.recurrenceDate, record, event.localDate, snapshot.records, snapshot.eventExceptions, presentation.language) {
        val patch = snapshot.eventExceptions?.firstOrNull {
            it.seriesId == event.seriesId && it.recurrenceDate == (event.recurrenceDate ?: event.localDate)
        }?.patch
        // Map plus lets each patch key replace the same key in the record's data, so the category
        // resolves from the edited occurrence.
        val candidate = if (patch == null) record else record.copy(data = JsonObject(record.data + patch))
        CalendarCategoryPolicy.resolve(candidate, event.recurrenceDate ?: event.localDate, snapshot.records, presentation.language)
    }
    // Is null when no calendar has this id, and the footer then falls back to the record's
    // sourceId and then to "Calendar".
    val calendar = snapshot.calendars?.firstOrNull { it.id == event.calendarId }
    // Member ids with no matching member are dropped, and the rest keep the order of memberIds.
    val people = event.memberIds.mapNotNull { id -> snapshot.members.firstOrNull { it.id == id } }
    val time = calendarCardTime(event, day, snapshot.household.timeZone, presentation)
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // Blank parts, such as a missing calendar name or an empty people list, are
                // filtered out so the spoken description has no empty entries between commas.
                contentDescription = listOf(event.title, time, appearance.title, calendar?.name.orEmpty(), people.joinToString { it.name })
                    .filter { it.isNotBlank() }
                    .joinToString(", ")
            },
        shape = RoundedCornerShape(12.dp),
        color = calendarCategoryColor(appearance.background),
    ) {
        // Clipping the row makes the 4dp stripe follow the card's rounded corners.
        Row(Modifier.height(IntrinsicSize.Min).clip(RoundedCornerShape(12.dp)), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.width(4.dp).fillMaxHeight().background(Color.Black.copy(0.14f)))
            Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(time, color = calendarCardContentColor(appearance.background), fontSize = 11.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(event.title, color = calendarCardContentColor(appearance.background), fontSize = 14.5.sp, fontWeight = FontWeight.ExtraBold, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Text("${appearance.badge} · ${appearance.title}", color = calendarCardContentColor(appearance.background).copy(0.82f), fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Shows the repeat icon whenever the series record has a recurrence, whatever
                    // the occurrence's patch contains.
                    if (record.recurrence != null) Icon(Icons.Rounded.Repeat, null, Modifier.size(13.dp), calendarCardContentColor(appearance.background).copy(0.9f))
                    if (pending) Box(Modifier.size(8.dp).clip(CircleShape).background(CalendarDesign.gold))
                    if (highlighted) Icon(Icons.Rounded.PushPin, null, Modifier.size(13.dp), calendarCardContentColor(appearance.background).copy(0.9f))
                    // The weight gives the name the width left after the icons, so long names are
                    // cut with an ellipsis.
                    Text(calendar?.name ?: record.sourceId ?: "Calendar", color = calendarCardContentColor(appearance.background).copy(0.86f), fontSize = 10.5.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                }
                if (people.isNotEmpty()) Text(people.joinToString("  ") { it.name }, color = calendarCardContentColor(appearance.background), fontSize = 10.5.sp, lineHeight = 15.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
fun CalendarCardColumns(dates: List<LocalDate>, events: List<Occurrence>, today: LocalDate, zone: String, onDate: (LocalDate) -> Unit, onDateLongClick: ((LocalDate) -> Unit)?, compact: Boolean = false, boardHeight: Dp? = null, modifier: Modifier = Modifier, card: @Composable (Occurrence, LocalDate) -> Unit) {
    // With no dates, the composable emits nothing at all.
    if (dates.isEmpty()) return
    val presentation = LocalCalendarPresentation.current
    val locale = Locale.forLanguageTag(presentation.locale)
    // Maps each date to its occurrences by CalendarDisplayMath.onDay, so a multi-day event is
    // listed under every day it touches. Sorting by a descending boolean puts all-day events
    // first, then start text, then id for a stable order.
    val groups = remember(dates, events, zone) {
        dates.associateWith { date ->
            events.filter { CalendarDisplayMath.onDay(it, date, zone) }
                .sortedWith(compareByDescending<Occurrence> { it.allDay }.thenBy { it.start }.thenBy { it.id })
        }
    }
    val density = LocalDensity.current
    val dayScroll = rememberScrollState()
    // Without a given height, the board takes the screen height minus 320dp, kept between 280 and
    // 680. An 800dp screen gives 480dp, a 500dp screen gives 280dp and a 1200dp screen gives
    // 680dp.
    val resolvedBoardHeight = boardHeight ?: (LocalConfiguration.current.screenHeightDp - 320).coerceIn(280, 680).dp
    BoxWithConstraints(modifier = modifier.fillMaxWidth().testTag("calendar.card.board")) {
        // Compact columns take 82% of the width, so the next day peeks in for horizontal
        // scrolling. Otherwise the width minus 24dp is split by seven, so 724dp gives 100dp
        // columns.
        val columnWidth = if (compact) maxWidth * 0.82f else (maxWidth - 24.dp) / 7f
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(resolvedBoardHeight)
                .horizontalScroll(dayScroll),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each column remembers its own list state by its position in this loop.
            dates.forEach { day ->
                val columnState = rememberLazyListState()
                Column(
                    modifier = Modifier
                        .width(columnWidth)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (day == today) CalendarDesign.primary.copy(0.08f) else CalendarDesign.canvas)
                        .clickable { onDate(day) }
                        .longPressSemantics { onDateLongClick?.invoke(day) }
                        .testTag("calendar.card.column.$day"),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 7.dp)) {
                        Text(day.dayOfWeek.getDisplayName(TextStyle.SHORT, locale), color = CalendarDesign.muted, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(day.dayOfMonth.formatCalendar(locale), color = CalendarDesign.ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                        // Today's column shows the word "Today" instead of the formatted date.
                        Text(if (day == today) calendarText("Today") else day.format(CalendarDateTimePolicy.formatter("EEE d MMM", locale)), color = CalendarDesign.muted, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Every date is a key of groups, and orEmpty only covers the type.
                    val dayEvents = groups[day].orEmpty()
                    if (dayEvents.isEmpty()) {
                        Text(calendarText("Nothing scheduled"), color = CalendarDesign.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 10.dp))
                    } else {
                        LazyColumn(
                            state = columnState,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            contentPadding = PaddingValues(horizontal = 7.dp, vertical = 3.dp),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                        ) {
                            // Keys must be unique within one LazyColumn, so a day's list may hold
                            // only one occurrence per series and recurrence date.
                            items(dayEvents, key = { "${it.seriesId}-${it.recurrenceDate ?: it.localDate}" }) { occurrence ->
                                card(occurrence, day)
                            }
                            // The trailing "Clear day" row calls the same callback as a long
                            // press, and it appears only when the day has events.
                            item {
                                Text(
                                    calendarText("Clear day"),
                                    modifier = Modifier.fillMaxWidth().clickable { onDateLongClick?.invoke(day) }.padding(vertical = 8.dp),
                                    color = CalendarDesign.primary.copy(0.78f),
                                    fontSize = 10.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
@Composable
fun CalendarPhoneTimeAxis(events: List<Occurrence>, day: LocalDate, snapshot: Snapshot, pending: Set<String>, open: (Occurrence) -> Unit) {
    val zone = snapshot.household.timeZone
    val presentation = LocalCalendarPresentation.current
    val timed = events.filterNot { it.allDay }
    // The axis starts at 7 unless a timed event starts earlier in local time. For example, a 06:15
    // start moves it to 6.
    val startHour = minOf(7, timed.minOfOrNull { CalendarZones.local(Instant.parse(it.start), zone).let { start -> if (start.toLocalDate() < day) 0 else start.hour } } ?: 7)
    // The axis ends at 21 or one past the latest end hour, so a partly used hour still gets a row,
    // and it never passes 24. An end at 22:30 gives 23.
    val endHour = maxOf(21, timed.maxOfOrNull { CalendarZones.local(Instant.parse(it.end), zone).let { end -> if (end.toLocalDate() > day) 24 else end.hour + 1 } } ?: 21).coerceAtMost(24)
    val hourHeight = 56.dp
    // One 56dp row per hour, so the default range from 7 to 21 is 14 rows, or 784dp.
    val totalHeight = hourHeight * (endHour - startHour)
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // All-day events are drawn as full cards above the grid. An occurrence whose series record
        // is missing is skipped.
        events.filter { it.allDay }.forEach { occurrence ->
            val record = snapshot.records.firstOrNull { it.id == occurrence.seriesId } ?: return@forEach
            CalendarContentCard(occurrence, day, snapshot, record, pending.contains(record.id)) { open(occurrence) }
        }
        Row(modifier = Modifier.fillMaxWidth().height(totalHeight)) {
            Column(modifier = Modifier.width(58.dp)) {
                // Each label is one hour row tall, so the labels line up with the grid boxes drawn
                // beside them.
                for (hour in startHour until endHour) Text(CalendarPresentationPolicy.clock(hour, 0, presentation.twelve, presentation.locale), modifier = Modifier.height(hourHeight), color = CalendarDesign.muted, fontSize = 11.sp)
            }
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxHeight().testTag("calendar.phone.timeline")) {
                Column { for (hour in startHour until endHour) Box(Modifier.fillMaxWidth().height(hourHeight).border(0.5.dp, CalendarDesign.line)) }
                val slots = calendarCardTimelineSlots(timed, day, zone)
                slots.forEach { slot ->
                    val occurrence = slot.event
                    val record = snapshot.records.firstOrNull { it.id == occurrence.seriesId } ?: return@forEach
                    // Counts the lanes in use among the slots that overlap this one, including
                    // itself. A at 9:00–10:00 in lane 0 and B at 9:30–10:30 in lane 1 both get
                    // half the width.
                    val overlapLanes = slots.filter { candidate -> candidate.start < slot.end && candidate.end > slot.start }.maxOfOrNull { it.lane + 1 } ?: 1
                    val laneWidth = maxWidth / overlapLanes.toFloat()
                    // Minutes past the axis start, scaled to dp. A 9:30 start is minute 570, which
                    // on an axis from 7 is 150 minutes, or 140dp.
                    val topOffset = hourHeight * (slot.start - startHour * 60) / 60f
                    // Blocks are at least 66dp tall, so a 30-minute event that would be 28dp still
                    // has room for its two text lines.
                    val blockHeight = maxOf(66.dp, hourHeight * (slot.end - slot.start) / 60f)
                    Box(
                        modifier = Modifier
                            .offset(x = laneWidth * slot.lane, y = topOffset)
                            .width(laneWidth)
                            .height(blockHeight),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The category is resolved from the stored record as it is, and no
                        // event-exception patch is applied here.
                        val appearance = CalendarCategoryPolicy.resolve(record, occurrence.recurrenceDate ?: occurrence.localDate, snapshot.records, presentation.language)
                        Surface(onClick = { open(occurrence) }, modifier = Modifier.fillMaxSize(), shape = RoundedCornerShape(7.dp), color = calendarCategoryColor(appearance.background)) {
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                // The text colour is chosen for the resolved category
                                // background painted behind it.
                                Text(calendarCardTime(occurrence, day, zone, presentation), color = calendarCardContentColor(appearance.background), fontSize = 9.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(occurrence.title, color = calendarCardContentColor(appearance.background), fontSize = 11.5.sp, fontWeight = FontWeight.ExtraBold, maxLines = 4, overflow = TextOverflow.Clip)
                            }
                        }
                    }
                }
            }
        }
    }
}
/**
 * Turns timed events into minute ranges within the given day and gives each one a lane. Starts
 * from an earlier day clamp to 0, ends on a later day clamp to 1440, and every slot lasts at least
 * 25 minutes. Slots are sorted by start, then end, before lanes are handed out, and the order the
 * caller passed in is lost.
 */
fun calendarCardTimelineSlots(events: List<Occurrence>, day: LocalDate, zone: String): List<CalendarCardTimelineSlot> {
    val slots = events.filterNot { it.allDay }.map { occurrence ->
        val start = CalendarZones.local(Instant.parse(occurrence.start), zone)
        val end = CalendarZones.local(Instant.parse(occurrence.end), zone)
        val startMinute = if (start.toLocalDate() < day) 0 else start.hour * 60 + start.minute
        val endMinute = if (end.toLocalDate() > day) 24 * 60 else end.hour * 60 + end.minute
        // A 10:00–10:05 event becomes 600..625, and an event with no length gets 25 minutes too.
        CalendarCardTimelineSlot(occurrence, startMinute, maxOf(startMinute + 25, endMinute), lane = 0)
    }.sortedWith(compareBy<CalendarCardTimelineSlot> { it.start }.thenBy { it.end })
    // Each slot takes the first lane that is already free at its start, or opens a new one.
    val laneEnds = mutableListOf<Int>()
    // Traced: A 540–600 takes lane 0. B 570–630 finds no lane free by 570 and opens lane 1. C
    // 600–660 reuses lane 0, since a slot that ends exactly when another starts counts as free.
    return slots.map { slot ->
        val lane = laneEnds.indexOfFirst { it <= slot.start }
        if (lane < 0) {
            // Lanes are never removed, so an index stays valid for every slot that holds it.
            laneEnds += slot.end
            slot.copy(lane = laneEnds.lastIndex)
        } else {
            laneEnds[lane] = slot.end
            slot.copy(lane = lane)
        }
    }
}
