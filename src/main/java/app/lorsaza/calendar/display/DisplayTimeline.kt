/*
 * Builds the display's multi-day timeline: it sorts the events into days, lays the timed ones out
 * in lanes, picks the hour range and hands all of it to DisplayTimelineContent, which draws the
 * grid inside a BoxWithConstraints. The small labels the grid draws and its drag handlers live here
 * too. Minutes are minutes of the day in the given zone; drags snap to quarter hours.
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.CalendarDisplayMath
import app.lorsaza.calendar.core.CalendarPresentationPolicy
import app.lorsaza.calendar.core.CalendarZones
import app.lorsaza.calendar.core.Occurrence
import app.lorsaza.calendar.core.calendarCardTimelineSlots
import app.lorsaza.calendar.core.calendarText
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

/**
 * The hours run from 7 to 21 unless an event starts earlier or ends later, as on the phone's time
 * axis. create is null where nothing may be added; then the grid takes no gestures.
 */
@Composable
internal fun DisplayTimeline(
    dates: List<LocalDate>,
    events: List<Occurrence>,
    today: LocalDate,
    now: Instant,
    zone: String,
    locale: Locale,
    presentation: CalendarPresentationPolicy.Resolved,
    selectDate: (LocalDate) -> Unit,
    openEvent: (Occurrence) -> Unit,
    selected: DisplayTimeSelection?,
    create: ((LocalDate, Int, Int) -> Unit)?,
    minHeight: Dp,
) {
    if (dates.isEmpty()) return
    val byDay = remember(dates, events, zone) { dates.associateWith { day -> events.filter { CalendarDisplayMath.onDay(it, day, zone) } } }
    val slots = remember(byDay, zone) {
        byDay.mapValues { (day, dayEvents) -> calendarCardTimelineSlots(dayEvents, day, zone).map { DisplayEventSlot(it.event, it.start, it.end, it.lane) } }
    }
    val positioned = slots.values.flatten()
    val firstHour = minOf(7, positioned.minOfOrNull { it.start / 60 } ?: 7, selected?.let { it.start / 60 } ?: 7)
    val lastHour = maxOf(21, positioned.maxOfOrNull { (it.end + 59) / 60 } ?: 21, selected?.let { (it.end + 59) / 60 } ?: 21).coerceAtMost(24)
    val rowHeight = 60.dp
    val localNow = CalendarZones.local(now, zone)
    val currentCreate = rememberUpdatedState(create ?: { _, _, _ -> })
    val content = DisplayTimelineContent(
        selected = selected,
        density = LocalDensity.current,
        axis = 72.dp,
        dates = dates,
        horizontalScroll = rememberScrollState(),
        viewportHeight = minHeight,
        timelineScroll = rememberScrollState(),
        selectDate = selectDate,
        dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale),
        locale = locale,
        today = today,
        byDay = byDay,
        openEvent = openEvent,
        height = rowHeight * (lastHour - firstHour),
        localNow = localNow,
        presentation = presentation,
        nowMinute = localNow.hour * 60 + localNow.minute,
        firstHour = firstHour,
        lastHour = lastHour,
        rowHeight = rowHeight,
        canCreate = create != null,
        currentCreate = currentCreate,
        slots = slots,
    )
    BoxWithConstraints(Modifier.fillMaxWidth()) { with(content) { Content() } }
}

// A date header: the short weekday over the day of the month, which is rose and bold on today.
@Composable
internal fun DateLabel(day: LocalDate, locale: Locale, today: LocalDate) {
    Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
        Text(day.dayOfWeek.getDisplayName(TextStyle.SHORT, locale), color = CalendarDesign.muted, fontSize = 15.sp, maxLines = 1)
        Text(CalendarPresentationPolicy.number(day.dayOfMonth, locale.toLanguageTag()), color = if (day == today) CalendarDesign.roseText else CalendarDesign.ink, fontSize = 22.sp, fontWeight = if (day == today) FontWeight.Bold else FontWeight.Medium)
    }
}

// An all-day chip's title.
@Composable
internal fun EventLabel(event: Occurrence) {
    Text(event.title, Modifier.padding(horizontal = 6.dp, vertical = 3.dp), color = CalendarDesign.ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// The count of all-day events beyond the three chips shown.
@Composable
internal fun MoreLabel(allDay: List<Occurrence>) {
    Text(calendarText("+{0}", listOf(allDay.size - 3)), color = CalendarDesign.primary, fontSize = 14.sp)
}

// The current time on the hour axis.
@Composable
internal fun NowLabel(timeText: String) {
    Text(timeText, Modifier.padding(horizontal = 6.dp, vertical = 2.dp), fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

// A timed event: its start time over its title.
@Composable
internal fun SlotLabel(slot: DisplayEventSlot, slotTime: String) {
    Column(Modifier.padding(horizontal = 5.dp, vertical = 3.dp)) {
        Text(slotTime, color = CalendarDesign.muted, fontSize = 12.sp, maxLines = 1)
        Text(slot.event.title, color = CalendarDesign.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

// The draft's time range; a draft tall enough also names what it will become.
@Composable
internal fun DraftLabel(selection: DisplayTimeSelection, height: Dp, presentation: CalendarPresentationPolicy.Resolved) {
    Column(Modifier.padding(horizontal = 5.dp, vertical = 3.dp)) {
        Text("${presentation.timeLabel(selection.start)} – ${presentation.timeLabel(selection.end)}", color = CalendarDesign.roseText, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        if (height >= 44.dp) Text(calendarText("New event"), color = CalendarDesign.ink, fontSize = 14.sp, maxLines = 1)
    }
}

/**
 * Scrolls sideways just far enough that the selected day's column ends inside the viewport. Nothing
 * moves when no day is selected or the column already shows.
 */
internal suspend fun scrollToSelectedDay(selectedIndex: Int, horizontalScroll: ScrollState, minimumScroll: Int) {
    if (selectedIndex >= 0 && horizontalScroll.value < minimumScroll) horizontalScroll.animateScrollTo(minimumScroll)
}

// The quarter hour under a vertical position in the day column, kept inside the shown hours.
private fun quarter(y: Float, rowHeight: Float, firstHour: Int, lastHour: Int): Int =
    (firstHour * 60 + (y / rowHeight * 60).toInt() / 15 * 15).coerceIn(firstHour * 60, lastHour * 60 - 15)

// A tap on free time asks for an hour from the quarter hour tapped.
internal suspend fun PointerInputScope.createByDrag(firstHour: Int, rowHeight: Dp, day: LocalDate, currentCreate: State<(LocalDate, Int, Int) -> Unit>) {
    detectTapGestures { offset ->
        val start = quarter(offset.y, rowHeight.toPx(), firstHour, 24)
        currentCreate.value(day, start, minOf(start + 60, 24 * 60))
    }
}

/**
 * After a long press, dragging up or down stretches a range of quarter hours, previewed through
 * drag; letting go asks for that range, and a cancelled drag asks for nothing.
 */
internal suspend fun PointerInputScope.resizeByDrag(
    firstHour: Int,
    rowHeight: Dp,
    lastHour: Int,
    drag: MutableState<Pair<Int, Int>?>,
    day: LocalDate,
    currentCreate: State<(LocalDate, Int, Int) -> Unit>,
) {
    detectDragGesturesAfterLongPress(
        onDragStart = { offset -> quarter(offset.y, rowHeight.toPx(), firstHour, lastHour).let { drag.value = it to it } },
        onDrag = { change, _ -> drag.value?.let { drag.value = it.first to quarter(change.position.y, rowHeight.toPx(), firstHour, lastHour) } },
        onDragEnd = {
            drag.value?.let { currentCreate.value(day, minOf(it.first, it.second), maxOf(it.first, it.second) + 15) }
            drag.value = null
        },
        onDragCancel = { drag.value = null },
    )
}
