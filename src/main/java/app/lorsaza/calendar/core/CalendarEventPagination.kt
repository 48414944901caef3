/*
 * Splits an event list into pages of 24 and draws previous/next controls that send a requested
 * page index back through onPage. Private builders turn SharedPreferences entries into Compose
 * MutableState values with fallback defaults, and small accessors read or write those states. A
 * date picked in the dialog goes through chooseDate, which stores it in the state and then passes
 * the state's value to onChange.
 */
package app.lorsaza.calendar.core

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.collections.listOf

// Events are shown 24 per page; an empty list still has one page.
fun calendarEventPageCount(size: Int): Int = maxOf((size + 23) / 24, 1)

/**
 * page must lie in 0 until calendarEventPageCount(events.size), or subList throws. For 50 events,
 * page 2 starts at 48 and ends at min(72, 50), giving the last 2 events. Page 0 of an empty list
 * is empty.
 */
fun calendarEventPage(events: List<Occurrence>, page: Int): List<Occurrence> {
  val start = page * 24
  return events.subList(start, minOf(start + 24, events.size))
}

@Composable
fun CalendarEventPagination(
  page: Int,
  pageCount: Int,
  onPage: (Int) -> Unit,
) {
  // The buttons are disabled at either end, so onPage only gets indices from 0 to pageCount - 1.
  // The label is 1-based, showing "3 / 3" for index 2.
  if (pageCount <= 1) return
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
    OutlinedButton(onClick = { onPage(page - 1) }, enabled = page > 0) { Text("Previous") }
    Text("${page + 1} / $pageCount")
    OutlinedButton(onClick = { onPage(page + 1) }, enabled = page + 1 < pageCount) { Text("Next") }
  }
}

/**
 * A missing key, or any stored mode other than day, week, month or agenda, yields "week".
 */
private fun createModeState(
  preferences: SharedPreferences,
  prefix: String,
): MutableState<String> =
  mutableStateOf(preferences.getString("$prefix:mode", "week")?.takeIf { it in listOf("day", "week", "month", "agenda") } ?: "week")

private fun modeValue(state: MutableState<String>): String = state.value

private fun dateValue(state: MutableState<String>): String = state.value

// Uses the stored date if it parses, otherwise today in the given zone.
private fun createDateState(
  storageId: String,
  preferences: SharedPreferences,
  logicalDate: String,
): MutableState<String> =
  mutableStateOf(
    runCatching { LocalDate.parse(preferences.getString("$logicalDate:date", null)).toString() }.getOrElse {
      // A missing key gives null, which LocalDate.parse rejects, so it also ends up here. A stored
      // value that parses is written back in ISO form through toString.
      CalendarZones.local(Instant.now(), storageId).toLocalDate().toString()
    },
  )

/**
 * Unlike the mode, any stored layout string is kept; only a missing value becomes "cards".
 */
private fun createLayoutState(
  preferences: SharedPreferences,
  prefix: String,
): MutableState<String> =
  mutableStateOf(preferences.getString("$prefix:layout", "cards") ?: "cards")

private fun layoutValue(state: MutableState<String>): String = state.value

private fun titleValue(state: MutableState<String>): String = state.value

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun queryValue(state: MutableState<String>): String = state.value

private fun pageValue(state: MutableState<String>): String = state.value

private fun anchorValue(state: MutableState<String>): String = state.value

private fun isVisibleFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setVisibleFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun setStringState(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setDateState(state: MutableState<String>, value: String) {
  state.value = value
}

internal fun dayTitle(locale: Locale, date: LocalDate): String =
  date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale))

/**
 * Takes the value first and the state second, the reverse of the order setStringState is called
 * with.
 */
private fun assignStringState(value: String, state: MutableState<String>) {
  setStringState(state, value)
}

private fun intStateValue(state: MutableIntState): Int = state.intValue

private fun chooseDate(
  onChange: (String) -> Unit,
  state: MutableState<String>,
  date: LocalDate,
) {
  setDateState(state, date.toString())
  onChange(dateValue(state))
}

/**
 * For day 5 of the third month, the dialog opens at month index 2, and the callback adds 1 to turn
 * index 2 back into month 3.
 */
private fun showDatePicker(
  context: Context,
  date: LocalDate,
  onChange: (String) -> Unit,
  state: MutableState<String>,
  locale: CalendarPresentationPolicy.Resolved,
) {
  // The picker counts months from 0 and weekdays from 1.
  DatePickerDialog(
    context,
    { _, year, month, day -> chooseDate(onChange, state, LocalDate.of(year, month + 1, day)) },
    date.year,
    date.monthValue - 1,
    date.dayOfMonth,
  ).apply { datePicker.firstDayOfWeek = locale.firstDay + 1 }.show()
}
