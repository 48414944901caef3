/*
 * Renders a week of meal records in one of two layouts: a horizontal rail of seven day columns, or
 * a narrower phone layout. Records are grouped by the pair of their "date" and "slot" text fields,
 * and each day looks up its own list by that pair. The wide rail shows only the "dinner" slot for
 * each day. Calls that are not wide, or that get less than 684 px of width, fall back to the phone
 * content. Two small helpers read and write a boolean MutableState.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/**
 * Reading value during composition makes the caller recompose whenever the flag changes.
 */
internal fun readRecipePagesFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeRecipePagesFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun DisplayMealWeek(
    weekStart: LocalDate,
    records: List<CalendarRecord>,
    tags: Set<String>,
    editable: Boolean,
    cardAction: (String, CalendarRecord, JsonObject) -> Unit,
    wide: Boolean = false,
    today: LocalDate = LocalDate.now(),
    showPhoneWeekDock: Boolean = false,
) {
    // Non-wide calls skip the locale, height and width work below, and the phone variant does its
    // own grouping.
    if (!wide) {
        CalendarPhoneMealWeek(weekStart, records, tags, editable, cardAction)
        return
    }
    val presentation = LocalCalendarPresentation.current
    val locale = Locale.forLanguageTag(presentation.locale)
    val weekDates = (0L..6L).map { weekStart.plusDays(it) }
    // The map is rebuilt only when records differs from the previous key; its keys are pairs such
    // as a date string with "dinner".
    val recordsByDay = remember(records) {
        records.groupBy { collabText(it.data, "date") to collabText(it.data, "slot") }
    }
    // Screen height minus the surrounding chrome, never below 400dp.
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // For example, a 640dp screen with the dock gives 640 - 100 = 540dp, while a 560dp screen
    // without it gives 364, which is raised to 400.
    val verticalContentChrome = if (showPhoneWeekDock) 100 else 196
    val columnHeight = (screenHeight - verticalContentChrome)
        .coerceAtLeast(400)
        .dp

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // constraints.maxWidth is in pixels, unlike maxWidth in dp, so the switch point depends on
        // screen density.
        if (constraints.maxWidth < 684) {
            CalendarPhoneMealWeekContent(
                weekDates = weekDates,
                locale = presentation,
                recordsByDay = recordsByDay,
                editable = editable,
                cardAction = cardAction,
                tags = tags,
            )
            return@BoxWithConstraints
        }
        val contentWidth = maxWidth.coerceAtLeast(0.dp)
        val spacing = 8.dp
        val railWidth = kotlin.math.round(contentWidth.value).dp
        // Six gaps sit between seven columns: a 700dp rail gives (700 - 48) / 7 ≈ 93.1dp for each
        // column.
        val columnWidth = ((railWidth - spacing * 6) / 7).coerceAtLeast(0.dp)

        LazyRow(
            modifier = Modifier
                .width(railWidth)
                .align(Alignment.TopCenter)
                .height(columnHeight),
            horizontalArrangement = Arrangement.spacedBy(spacing),
        ) {
            // Keying items by the ISO date string keeps each column's identity stable across
            // recompositions.
            items(
                items = weekDates,
                key = { it.toString() },
            ) { date ->
                CalendarMealDayColumn(
                    date = date,
                    today = today,
                    locale = locale,
                    dayRecords = recordsByDay[date.toString() to "dinner"].orEmpty(),
                    editable = editable,
                    cardAction = cardAction,
                    fill = false,
                    modifier = Modifier.width(columnWidth),
                    tags = tags,
                )
            }
        }
    }
}

@Composable
private fun CalendarPhoneMealWeek(
    weekStart: LocalDate,
    records: List<CalendarRecord>,
    tags: Set<String>,
    editable: Boolean,
    cardAction: (String, CalendarRecord, JsonObject) -> Unit,
) {
    val presentation = LocalCalendarPresentation.current
    val weekDates = (0L..6L).map { weekStart.plusDays(it) }
    // Uses the same date and slot grouping as the wide path, so both layouts receive the same map
    // shape.
    val recordsByDay = remember(records) {
        records.groupBy { collabText(it.data, "date") to collabText(it.data, "slot") }
    }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        CalendarPhoneMealWeekContent(
            weekDates = weekDates,
            locale = presentation,
            recordsByDay = recordsByDay,
            editable = editable,
            cardAction = cardAction,
            tags = tags,
        )
    }
}
