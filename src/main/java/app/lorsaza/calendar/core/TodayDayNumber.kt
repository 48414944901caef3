/*
 * Draws a day-of-month number larger and lighter than DayNumber; today's number is white and any
 * other day uses the calendar ink color.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
private fun TodayDayNumber(day: LocalDate, today: LocalDate) {
    // A fixed line height and fixed padding keep the label the same size for every day.
    Text(
        text = day.dayOfMonth.toString(),
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        color = if (day == today) Color.White else CalendarDesign.ink,
        fontSize = 22.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 28.sp
    )
}
