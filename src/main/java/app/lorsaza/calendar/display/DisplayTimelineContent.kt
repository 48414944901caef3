/*
 * Draws a multi-day calendar grid: a row of date headers, a strip of all-day events, and an hour
 * timeline that scrolls vertically, with timed events, a current-time marker, a drag preview and
 * the selected draft range. Content runs inside a BoxWithConstraintsScope and works out one column
 * width from maxWidth. Every row then lays its columns out on that width inside a single
 * horizontally scrolling Column, so all rows scroll sideways together. Every vertical position
 * goes through timeToOffset, which maps a minute of the day to a Dp offset below firstHour. The
 * drag handlers receive the currentCreate State rather than a plain lambda.
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorsaza.calendar.core.calendarCategoryColor
import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.calendarText
import app.lorsaza.calendar.core.CalendarPresentationPolicy
import app.lorsaza.calendar.core.Occurrence
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Holds every input for one render. byDay and slots must have an entry for each date in dates,
 * because Content reads them with getValue, which throws when a key is missing.
 */
@Suppress("LongParameterList")
internal class DisplayTimelineContent(
    private val selected: DisplayTimeSelection?,
    private val density: Density,
    private val axis: Dp,
    private val dates: List<LocalDate>,
    private val horizontalScroll: ScrollState,
    private val viewportHeight: Dp,
    private val timelineScroll: ScrollState,
    private val selectDate: (LocalDate) -> Unit,
    private val dateFormat: DateTimeFormatter,
    private val locale: Locale,
    private val today: LocalDate,
    private val byDay: Map<LocalDate, List<Occurrence>>,
    private val openEvent: (Occurrence) -> Unit,
    private val height: Dp,
    private val localNow: LocalDateTime,
    private val presentation: CalendarPresentationPolicy.Resolved,
    private val nowMinute: Int,
    private val firstHour: Int,
    private val lastHour: Int,
    private val rowHeight: Dp,
    private val canCreate: Boolean,
    private val currentCreate: State<(LocalDate, Int, Int) -> Unit>,
    private val slots: Map<LocalDate, List<DisplayEventSlot>>,
) {
    /**
     * This is an extension on BoxWithConstraintsScope so that maxWidth, the width actually
     * available, can size the columns.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // The base width is 104dp when a selection exists and the font scale is at most 1.15,
        // otherwise 132dp. It is scaled by the font scale, never below 1, and is widened only when
        // the dates would not fill the viewport. Example: maxWidth 400dp, axis 56dp, 7 dates, no
        // selection, scale 1 gives max(132, 344/7 ≈ 49) = 132dp.
        val cellWidth =
            maxOf(
                (if (selected != null && density.fontScale <= 1.15f) 104.dp else 132.dp) * density.fontScale.coerceAtLeast(1f),
                (maxWidth - axis) / dates.size,
            )
        // With the example above this is 56 + 7 × 132 = 980dp, wider than 400dp, so the grid
        // scrolls sideways.
        val fullWidth = axis + cellWidth * dates.size
        // This is -1 when nothing is selected or the selected day is not among dates.
        val selectedIndex = selected?.let { dates.indexOf(it.day) } ?: -1
        // Scroll offset in pixels that puts the right edge of the selected column at the viewport
        // edge. Example: axis 56dp, cell 132dp, index 3, maxWidth 400dp gives 56 + 528 - 400 =
        // 184dp, converted to px.
        val minimumScroll = with(density) { (axis + cellWidth * (selectedIndex + 1) - maxWidth).roundToPx() }
        // Keyed on both values, so it runs again when the selection moves or the width changes.
        LaunchedEffect(selectedIndex, minimumScroll) {
            scrollToSelectedDay(selectedIndex, horizontalScroll, minimumScroll)
        }
        // The fixed width makes the header, all-day and timeline rows share exactly the same
        // column positions.
        Column(Modifier.horizontalScroll(horizontalScroll).width(fullWidth).background(CalendarDesign.surface, RoundedCornerShape(14.dp))) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This leaves an empty cell above the hour labels so that the date headers line up
                // with the day columns.
                Spacer(Modifier.width(axis))
                dates.forEach { day ->
                    Surface(
                        onClick = { selectDate(day) },
                        modifier =
                            Modifier
                                .width(cellWidth)
                                .heightIn(min = 48.dp)
                                .testTag("calendar.display.date.$day")
                                .semantics { contentDescription = day.format(dateFormat) },
                        color = Color.White,
                    ) {
                        DateLabel(day, locale, today)
                    }
                }
            }
            // All-day events of each day are stacked in its column.
            Row(Modifier.heightIn(min = 28.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(calendarText("All day"), Modifier.width(axis).padding(horizontal = 6.dp, vertical = 2.dp), CalendarDesign.muted, fontSize = 16.sp)
                dates.forEach { day ->
                    Column(Modifier.width(cellWidth).padding(4.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        val allDay = byDay.getValue(day).filter { it.allDay }
                        // At most three chips are shown. With more than three, a button selects
                        // the day instead, and MoreLabel receives the full list.
                        allDay.take(3).forEach { event ->
                            Surface(
                                onClick = { openEvent(event) },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(6.dp),
                                color = calendarCategoryColor(event.color).copy(alpha = 0.13f),
                            ) {
                                EventLabel(event)
                            }
                        }
                        if (allDay.size > 3) {
                            TextButton(onClick = { selectDate(day) }) {
                                MoreLabel(allDay)
                            }
                        }
                    }
                }
            }
            // Only this row scrolls vertically. It is clipped to viewportHeight, while its content
            // is the full height.
            Row(
                Modifier.height(viewportHeight).testTag("calendar.display.timeline").verticalScroll(timelineScroll),
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.width(axis).height(height), contentAlignment = Alignment.TopStart) {
                    Column {
                        // Gives one label per hour from firstHour up to, but not including,
                        // lastHour. Each label is rowHeight tall, so it lines up with the grid
                        // rows drawn in each day column.
                        for (hour in firstHour until lastHour) {
                            Text(
                                CalendarPresentationPolicy.clock(hour, 0, presentation.twelve, presentation.locale),
                                Modifier.height(rowHeight).padding(horizontal = 5.dp, vertical = 2.dp),
                                CalendarDesign.muted,
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                            )
                        }
                    }
                    // The pill appears whenever today is shown, even when nowMinute falls outside
                    // the hour range. Its text comes from localNow, while its position comes from
                    // nowMinute.
                    if (dates.contains(today)) {
                        val timeText =
                            CalendarPresentationPolicy.clock(localNow.hour, localNow.minute, presentation.twelve, presentation.locale)
                        // Lifting the pill 11dp centres it on the current-time line. The value is
                        // clamped at 0 so the pill never sits above the top of the timeline.
                        Surface(
                            Modifier
                                .offset(y = (timeToOffset(rowHeight, firstHour, nowMinute) - 11.dp).coerceAtLeast(0.dp))
                                .padding(horizontal = 2.dp)
                                .testTag("calendar.display.current-time"),
                            shape = RoundedCornerShape(10.dp),
                            color = CalendarDesign.roseText,
                            contentColor = Color.White,
                        ) {
                            NowLabel(timeText)
                        }
                    }
                }
                // Each day gets its own column holding the hour grid, event slots and overlays.
                dates.forEach { day ->
                    val drag = remember(day) { mutableStateOf<Pair<Int, Int>?>(null) }
                    // Gestures are attached only when canCreate is true. Both pointerInput blocks
                    // restart when day, firstHour or lastHour changes. currentCreate is passed as
                    // a State, so the latest callback is read without restarting them.
                    val gestures =
                        if (!canCreate) {
                            Modifier
                        } else {
                            Modifier
                                .pointerInput(day, firstHour, lastHour) { createByDrag(firstHour, rowHeight, day, currentCreate) }
                                .pointerInput(day, firstHour, lastHour) { resizeByDrag(firstHour, rowHeight, lastHour, drag, day, currentCreate) }
                        }
                    Box(
                        Modifier
                            .width(cellWidth)
                            .height(height)
                            .background(if (day == today) CalendarDesign.palePink.copy(alpha = 0.45f) else CalendarDesign.surface)
                            .then(gestures),
                    ) {
                        Column {
                            // Draws one bordered row per hour, matching the axis labels.
                            repeat(lastHour - firstHour) {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(rowHeight)
                                        .border(0.5.dp, CalendarDesign.line),
                                )
                            }
                        }
                        val positioned = slots.getValue(day)
                        // Lane count is the highest lane plus one, so a day with no slots counts
                        // as one lane.
                        val lanes = (positioned.maxOfOrNull { it.lane } ?: 0) + 1
                        // Lanes are capped at 3 when several days are shown and at 8 for a single
                        // day. Example: 5 lanes over 7 days gives laneLimit 3, so laneWidth is
                        // 132/3 = 44dp, and slots in lanes 3 and 4 are not drawn.
                        val laneLimit = min(lanes, if (dates.size > 1) 3 else 8)
                        val laneWidth = cellWidth / laneLimit
                        // Only slots in visible lanes are drawn, and no more than the first 80 of
                        // them.
                        positioned.filter { it.lane < laneLimit }.take(80).forEach { slot ->
                            val color = runCatching { Color(android.graphics.Color.parseColor(slot.event.color)) }.getOrDefault(CalendarDesign.primary)
                            // Splits the slot's start minute into hour and minute with no wrap at
                            // 24, unlike timeLabel.
                            val slotTime =
                                CalendarPresentationPolicy.clock(slot.start / 60, slot.start % 60, presentation.twelve, presentation.locale)
                            // Example: rowHeight 60dp, firstHour 8, start 570 gives y = 60 ×
                            // (90/60) = 90dp. An end of 585 gives a 15dp span, which is raised to
                            // the 16dp minimum.
                            Surface(
                                onClick = { openEvent(slot.event) },
                                Modifier
                                    .offset(
                                        x = laneWidth * slot.lane,
                                        y = timeToOffset(rowHeight, firstHour, slot.start),
                                    )
                                    .width(laneWidth)
                                    .height((timeToOffset(rowHeight, firstHour, slot.end) - timeToOffset(rowHeight, firstHour, slot.start)).coerceAtLeast(16.dp))
                                    .padding(horizontal = 2.dp),
                                shape = RoundedCornerShape(6.dp),
                                color = color.copy(alpha = 0.15f),
                            ) {
                                SlotLabel(slot, slotTime)
                            }
                        }
                        // Unlike the pill, the line is drawn only when nowMinute lies within
                        // [firstHour×60, lastHour×60).
                        if (day == today && nowMinute < lastHour * 60 && firstHour * 60 <= nowMinute) {
                            Box(
                                Modifier
                                    .offset(y = timeToOffset(rowHeight, firstHour, nowMinute))
                                    .fillMaxWidth()
                                    .height(2.dp)
                                    .background(CalendarDesign.accent),
                            )
                        }
                        // Taking min and max lets an upward drag still produce a positive height.
                        // The extra 15 minutes extends the box past the last value. Example: a
                        // pair of (600, 540) covers minutes 540 to 615.
                        drag.value?.let {
                            val first = min(it.first, it.second)
                            val last = max(it.first, it.second)
                            Box(
                                Modifier
                                    .offset(y = timeToOffset(rowHeight, firstHour, first))
                                    .fillMaxWidth()
                                    .height((timeToOffset(rowHeight, firstHour, last + 15) - timeToOffset(rowHeight, firstHour, first)))
                                    .background(CalendarDesign.primary.copy(alpha = 0.2f)),
                            )
                        }
                        // The draft is drawn only in its own day's column. The local height
                        // shadows the constructor value and is passed to DraftLabel.
                        selected?.takeIf { it.day == day }?.let {
                            val height =
                                timeToOffset(rowHeight, firstHour, it.end) -
                                    timeToOffset(rowHeight, firstHour, it.start)
                            // The draft's top and bottom come from the selection's start and end
                            // minutes, with no minimum height, unlike event slots.
                            Surface(
                                Modifier
                                    .offset(y = timeToOffset(rowHeight, firstHour, it.start))
                                    .fillMaxWidth()
                                    .height(height)
                                    .padding(horizontal = 2.dp)
                                    .testTag("calendar.display.timeline-draft"),
                                shape = RoundedCornerShape(6.dp),
                                color = CalendarDesign.palePink,
                                border = BorderStroke(1.5.dp, CalendarDesign.roseText),
                            ) {
                                DraftLabel(it, height, presentation)
                            }
                        }
                    }
                }
            }
        }
    }

}

// Clock label for a minute of the day, wrapped to a 24-hour day.
internal fun CalendarPresentationPolicy.Resolved.timeLabel(minute: Int): String = CalendarPresentationPolicy.clock(minute / 60 % 24, minute % 60, twelve, locale)

// Vertical position of a minute of the day on the timeline.
private fun timeToOffset(
    rowHeight: Dp,
    firstHour: Int,
    minute: Int,
): Dp = rowHeight * ((minute - firstHour * 60) / 60f)
