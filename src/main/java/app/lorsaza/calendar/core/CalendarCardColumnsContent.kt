/*
 * Draws the header of one day column: the weekday name, a circular date badge and a muted count of
 * that day's events. All inputs come from the constructor and the header is drawn by calling the
 * instance, so it keeps no state between compositions. referenceDisplay picks one of two layouts:
 * a larger one with weekday and badge side by side, or a compact one stacking a bold weekday over
 * the month and badge. In both, the badge is filled with the accent colour only when day equals
 * today.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Header of a day column: weekday, date badge and number of events. */
internal class CalendarCardColumnsContent(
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
