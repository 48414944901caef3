/*
 * Draws a day-of-month number in bold at 17.sp, always in the calendar ink color whatever the
 * date.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
internal fun DayNumber(day: LocalDate) {
    // Only the day of the month is shown, so dates in different months with the same day show the
    // same text.
    Text(
        text = day.dayOfMonth.toString(),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = CalendarDesign.ink,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 22.sp
    )
}
