/*
 * Scrolls a row of equal-width day columns once, so that today's column ends at the right edge of
 * the visible box.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
private fun ScrollToTodayEffect(
    dates: List<LocalDate>,
    today: LocalDate,
    columnWidth: Dp,
    scope: BoxWithConstraintsScope,
    state: ScrollState,
    density: Density,
) {
    // Reruns when the dates, today or the column width change.
    LaunchedEffect(dates, today, columnWidth) { CalendarCardEffect(dates, today, columnWidth, scope, state, density) }
}

// Scrolls once; if today is not in the list, the index is -1 and nothing scrolls.
internal suspend fun CalendarCardEffect(
    dates: List<LocalDate>,
    today: LocalDate,
    columnWidth: Dp,
    scope: BoxWithConstraintsScope,
    state: ScrollState,
    density: Density,
) {
    val todayIndex = dates.indexOf(today)
    if (todayIndex >= 0) {
        // Right edge of today's column, with 6.dp spacing between columns
        val todayEnd = columnWidth * (todayIndex + 1) + 6.dp * todayIndex
        if (todayEnd > scope.maxWidth) {
            // For example, with 100.dp columns and index 3 the column ends at 418.dp; with
            // 360.dp visible, the scroll is 58.dp in pixels.
            val target = with(density) { (todayEnd - scope.maxWidth).roundToPx() }
            state.scrollTo(target)
        }
    }
}
