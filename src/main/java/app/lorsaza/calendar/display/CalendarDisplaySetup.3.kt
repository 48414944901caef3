/*
 * Renders one month as a grid of 42 tappable date cells starting at a given date, reporting the
 * tapped date through a callback. Weekday headers and day cells share one column width, a seventh
 * of a grid width derived from the available width and font scale, so headers stay aligned over
 * their columns. Cell colour marks today and the selected date, and each cell's inner content is
 * delegated to DayContent.
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.CalendarPresentationPolicy
import app.lorsaza.calendar.core.calendarDescription
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

// Draws a six-week month grid starting at [first]: a row of weekday names followed by the day cells,
// scrolling horizontally when the available width is narrower than the grid.
@Composable
private fun LocalDisplayMonth(
    first: LocalDate,
    today: LocalDate,
    selected: LocalDate,
    locale: Locale,
    viewportHeight: Dp,
    onDate: (LocalDate) -> Unit,
) {
    // Font scale is floored at 1, so a system text size below normal never narrows the grid below
    // its base width.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The grid is at least seven columns of 132dp times font scale; at scale 1.5 that is
        // 1386dp, so on a 400dp-wide box the Column overflows and horizontalScroll lets the user
        // pan.
        val gridWidth = maxOf(maxWidth, 132.dp * fontScale * 7f)
        Column(
            Modifier
                .horizontalScroll(rememberScrollState())
                .width(gridWidth)
                .background(Color.White),
        ) {
            // Header names come from the seven dates starting at first, so weekday order follows
            // whatever weekday first falls on.
            Row {
                (0L..6L).forEach { offset ->
                    val day = first.plusDays(offset).dayOfWeek
                    Text(
                        day.getDisplayName(TextStyle.SHORT_STANDALONE, locale),
                        Modifier.width(gridWidth / 7f).padding(10.dp),
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            (0L..41L).chunked(7).forEach { week ->
                Row(Modifier.fillMaxWidth()) {
                    // Each cell is a sixth of viewportHeight but at least 60dp, so six rows fill
                    // the viewport unless it is under 360dp, where the grid grows taller instead.
                    week.forEach { offset ->
                        val date = first.plusDays(offset)
                        // The click lambda is remembered per onDate and date, so recomposition
                        // reuses it unless either changes.
                        Surface(
                            onClick = remember(onDate, date) { { onDate(date) } },
                            modifier = Modifier
                                .width(gridWidth / 7f)
                                .height((viewportHeight / 6).coerceAtLeast(60.dp))
                                .border(.7.dp, CalendarDesign.line)
                                .calendarDescription(
                                    "Select {0}",
                                    listOf(CalendarPresentationPolicy.civilDate(date.toString(), locale.toLanguageTag())),
                                ),
                            color = when {
                                // Today is tested before selection, so a date that is both today
                                // and selected shows pink.
                                date == today -> CalendarDesign.palePink
                                date == selected -> CalendarDesign.paleBlue
                                else -> Color.White
                            },
                        ) { DayContent(date, locale, today) }
                    }
                }
            }
        }
    }
}
