/*
 * Draws the header of one day column: the weekday name, a circular date badge and a muted count of
 * that day's events. All inputs come from the constructor and the header is drawn by calling the
 * instance, so it keeps no state between compositions. referenceDisplay picks one of two layouts:
 * a larger one with weekday and badge side by side, or a compact one stacking a bold weekday over
 * the month and badge. In both, the badge is filled with the accent colour only when day equals
 * today.
 *
 * Lays out a horizontally scrolling strip of day columns: a header row of tappable day surfaces
 * above a fixed-height body row of each day's event cards. Both rows sit in one column that
 * scrolls with the shared horizontal state, so headers and bodies stay aligned. All bodies also
 * scroll together with the one vertical state. The instance must be invoked from a
 * BoxWithConstraints so the width can be fitted to its maxWidth. A launched effect passes the
 * computed column width and scroll state to CalendarCardEffect.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Header of a day column: weekday, date badge and number of events. */
internal class CalendarCardDayContent(
    private val referenceDisplay: Boolean,
    private val day: LocalDate,
    private val locale: Locale,
    private val rows: List<Occurrence>,
    private val today: LocalDate,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {

            // Reference layout: weekday and badge share one row at 22sp, so the month is not shown
            // here.
            if (referenceDisplay) {
                Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {

                    // The "EEE" pattern gives the short weekday name in the given locale, for
                    // example Mon for an English locale.
                    Text(
                        text = day.format(DateTimeFormatter.ofPattern("EEE", locale)),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 28.sp,
                    )
                    // The circle is transparent on any day other than today, so only the number
                    // shows.
                    Surface(
                        shape = CircleShape,
                        color = (if ((day == today)) CalendarDesign.accent else Color.Transparent),
                    ) {

                        // The fixed 34dp box keeps the circle the same size for one-digit and
                        // two-digit days.
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(34.dp)) {

                            // On today the number turns white to stand out against the accent
                            // fill; on other days it uses the ink colour.
                            Text(
                                text = day.dayOfMonth.toString(),
                                color = (if ((day == today)) Color.White else CalendarDesign.ink),
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 28.sp,
                                modifier = Modifier,
                            )
                        }
                    }
                }
            } else {
                // Compact layout: the bold weekday sits on its own line, above the month and the
                // badge.
                Text(
                    text = day.format(DateTimeFormatter.ofPattern("EEE", locale)),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 22.sp,
                )
                Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {

                    // The "MMM" pattern gives the short month name in the locale, placed before
                    // the day number.
                    Text(
                        text = day.format(DateTimeFormatter.ofPattern("MMM", locale)),
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier,
                    )
                    Surface(
                        shape = CircleShape,
                        color = (if ((day == today)) CalendarDesign.accent else Color.Transparent),
                    ) {

                        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(34.dp)) {

                            Text(
                                text = day.dayOfMonth.toString(),
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 28.sp,
                                modifier = Modifier,
                            )
                        }
                    }
                }
            }
            // The count is rows.size. Only exactly one row picks the singular text; zero or more
            // rows pass the plural pattern with the count as argument, for example 3 rows give
            // "{0} events" with [3]. The text is 15sp in reference mode and 12sp otherwise.
            Text(
                text = calendarText((if ((rows.size == 1)) "1 event" else "{0} events"), listOf(rows.size)),
                color = CalendarDesign.muted,
                fontSize = (if (referenceDisplay) 15 else 12).sp,
                lineHeight = (if (referenceDisplay) 20 else 16).sp,
            )
        }
    }
}

/**
 * Expects a non-empty dates list, because invoke reads dates.first() and divides by dates.size.
 */
internal class CalendarCardColumnsContent(
    private val referenceDisplay: Boolean,
    private val density: Density,
    private val dates: List<LocalDate>,
    private val today: LocalDate,
    private val horizontal: ScrollState,
    private val bodyHeight: Dp,
    private val vertical: ScrollState,
    private val byDay: Map<LocalDate, List<Occurrence>>,
    private val onDate: (LocalDate) -> Unit,
    private val locale: Locale,
    private val onAdd: ((LocalDate) -> Unit)?,
    private val card: @Composable (Occurrence, LocalDate) -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val gap = 6.dp
        // Columns fill the available width but never get narrower than the font-scaled minimum.
        val baseWidth = if (referenceDisplay) 160.dp else 134.dp
        // A fontScale below 1 is clamped to 1, so the minimum never shrinks; at 1.3 a normal
        // column needs at least 174.2dp.
        val minimumItemWidth = baseWidth * density.fontScale.coerceAtLeast(1f)
        // With a 400dp box and three dates this is (400 - 12) / 3 ≈ 129.3dp. That is below 134dp,
        // so each column is 134dp and contentWidth is 414dp, which scrolls.
        val fittedItemWidth = (scope.maxWidth - gap * (dates.size - 1)) / dates.size
        val itemWidth = maxOf(minimumItemWidth, fittedItemWidth)
        val contentWidth = itemWidth * dates.size + gap * (dates.size - 1)
        val initialDate = dates.first()

        // The effect restarts only when the first date, today or the width changes; other edits to
        // dates leave it running.
        LaunchedEffect(initialDate, today, itemWidth) {
            CalendarCardEffect(dates, today, itemWidth, scope, horizontal, density)
        }
        // Keyed on dates, so every expanded page count resets when the date list changes; the
        // state map makes each write recompose.
        val dayVisibleCount = remember(dates) { mutableStateMapOf<LocalDate, Int>() }

        Column(Modifier.horizontalScroll(horizontal).width(contentWidth)) {
            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                for (d in dates) {
                    Surface(
                        onClick = { onDate(d) },
                        modifier = Modifier.width(itemWidth),
                        shape = RoundedCornerShape(12.dp, 12.dp, 0.dp, 0.dp),
                        color = when {
                            // Today's colour wins over the reference-display white.
                            d == today -> CalendarDesign.palePink
                            referenceDisplay -> Color.White
                            else -> CalendarDesign.paleBlue
                        },
                    ) { CalendarCardDayContent(referenceDisplay, d, locale, byDay[d].orEmpty(), today)() }
                }
            }
            // The fixed height clips the row, and verticalScroll lets all day bodies scroll as
            // one.
            Row(
                Modifier.height(bodyHeight).verticalScroll(vertical),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                for (d in dates) {
                    // heightIn keeps short days at full body height, so background and border
                    // reach the bottom.
                    Column(
                        Modifier
                            .width(itemWidth)
                            .heightIn(min = bodyHeight)
                            .background(if (d == today) CalendarDesign.palePink.copy(alpha = .55f) else Color.White)
                            .border(1.dp, CalendarDesign.line)
                            .padding(5.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A date missing from byDay renders no cards, only the optional add
                        // button.
                        val dayEvents = byDay[d].orEmpty()
                        // Events of a day are shown in pages of 24.
                        val visibleCount = dayVisibleCount[d] ?: 24
                        dayEvents.take(visibleCount).forEach { occurrence -> card(occurrence, d) }
                        // With 30 events, 24 show with the button; one tap stores 48, all 30 show,
                        // and the button disappears.
                        if (dayEvents.size > visibleCount) TextButton(
                            onClick = { dayVisibleCount[d] = visibleCount + 24 },
                        ) { MoreEventsLabel() }
                        // The add button appears only when onAdd is given, with a 44dp minimum
                        // touch height.
                        onAdd?.let { add ->
                            TextButton(
                                onClick = { add(d) },
                                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).semantics {
                                    // The date is inserted in LocalDate's ISO text form.
                                    contentDescription = calendarText("Add event on {0}", listOf(d.toString()))
                                },
                            ) { CalendarCardAddContent(referenceDisplay) }
                        }
                    }
                }
            }
        }
    }
}

// The label of a day column's button that shows its next page of events.
@Composable
internal fun MoreEventsLabel() = Text(calendarText("More events"))
