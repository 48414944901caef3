/*
 * Shows a dialog for picking a time of day from scrolling hour and minute lists, with AM/PM chips
 * added on a 12-hour clock, and passes the result to onConfirm as a LocalTime. The state `hour`
 * always holds a 24-hour value, and every displayed hour is derived from it. The hour chips and
 * the AM/PM chips write back to it through CalendarEventRangePolicy.clockHour. The preview line is
 * rebuilt from the same state each time it changes, and dismissing the dialog returns nothing.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalTime

@Composable
fun CalendarTimePickerDialog(
    title: String,
    initial: LocalTime,
    twelve: Boolean,
    locale: String,
    onDismiss: () -> Unit,
    onConfirm: (LocalTime) -> Unit,
) {
    // The selection is held as 24-hour hour and minute values taken from initial. Because remember
    // has no keys, a new initial passed in while the dialog stays composed does not reset them.
    val hourDelegate = remember { mutableIntStateOf(initial.hour) }
    var hour by hourDelegate
    var minute by remember { mutableIntStateOf(initial.minute) }
    // The hour list is recomputed only when twelve changes.
    val hours = remember(twelve) { CalendarEventRangePolicy.pickerHours(twelve) }
    // On a 12-hour clock, midnight and noon are shown as 12.
    val visibleHour = if (twelve) ((hour % 12).takeIf { it != 0 } ?: 12) else hour
    // The hour list opens scrolled to the chip that is shown as selected. For example, hour 15 on
    // a 12-hour clock shows as 3. If that value is not in hours, indexOf returns -1, and
    // coerceAtLeast(0) makes the list start at the top instead.
    val hourState = rememberLazyListState(
        hours.indexOf(visibleHour).coerceAtLeast(0),
    )
    // The minute items are 0..59 in order, so a minute's value equals its list index. For example,
    // minute 30 opens at item 30.
    val minuteState = rememberLazyListState(minute)
    // Confirm builds the LocalTime from the current state, not from the initial value. Cancel and
    // an outside dismiss both call onDismiss.
    CalendarAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(LocalTime.of(hour, minute)) },
                modifier = Modifier.heightIn(min = 48.dp).testTag("calendar.time.confirm"),
            ) { Text(calendarText("OK")) }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.heightIn(min = 48.dp).testTag("calendar.time.cancel"),
            ) { Text(calendarText("Cancel")) }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The preview reformats the 24-hour state for the chosen clock style and locale.
                Text(
                    CalendarPresentationPolicy.clock(hour, minute, twelve, locale),
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.testTag("calendar.time.preview"),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(calendarText("Hour"))
                        LazyColumn(
                            modifier = Modifier.height(220.dp).fillMaxWidth().testTag("calendar.time.hours"),
                            state = hourState,
                        ) {
                            // One row per hour (calendarTimePickerHourItem), marked when it is the
                            // hour shown as selected.
                            items(hours.size, itemContent = calendarTimePickerHourItem(hours, visibleHour, twelve, hourDelegate))
                        }
                    }
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(calendarText("Minute"))
                        LazyColumn(
                            modifier = Modifier.height(220.dp).fillMaxWidth().testTag("calendar.time.minutes"),
                            state = minuteState,
                        ) {
                            // Minute items are plain buttons with no selected state, so the
                            // preview line is the only place the chosen minute is shown.
                            items((0..59).toList()) { value ->
                                TextButton(onClick = { minute = value }) { Text(value.toString()) }
                            }
                        }
                    }
                    // The AM/PM column appears only on a 12-hour clock. A chip is marked selected
                    // when hour >= 12 matches its pm flag.
                    if (twelve) {
                        Column(Modifier.widthIn(min = 58.dp)) {
                            // Tapping a half recomputes the hour from visibleHour with the new pm
                            // flag, so the displayed hour number stays the same. Each chip's test
                            // tag ends with its label.
                            listOf(false to "AM", true to "PM").forEach { (pm, label) ->
                                FilterChip(
                                    selected = (hour >= 12) == pm,
                                    onClick = { hour = CalendarEventRangePolicy.clockHour(visibleHour, pm) },
                                    label = { Text(label) },
                                    modifier = Modifier.heightIn(min = 48.dp).testTag("calendar.time.$label"),
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}
