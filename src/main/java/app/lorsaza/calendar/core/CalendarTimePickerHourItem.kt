/*
 * Builds the per-row content for a lazy list of hours in a time picker, marking a row selected
 * when its hour equals visibleHour. Each row is a full-width text button with a pale blue
 * background when selected. A click runs a remembered action built from twelve, the hour and the
 * shared hourDelegate state.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The lambda reads items[index] directly, so index must fall within items. The click action is
 * rebuilt only when twelve or the hour changes, and the semantics only when the selection changes.
 */
internal fun calendarTimePickerHourItem(
    items: List<Int>,
    visibleHour: Int,
    twelve: Boolean,
    hourDelegate: MutableIntState
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val hour = items[index]
    val selected = visibleHour == hour
    val onClick = remember(twelve, hour) { CalendarTimePickerHourClickAction(twelve, hour, hourDelegate) }
    val semanticsAction = remember(selected) { CalendarTimePickerHourSemantics(selected) }
    val itemModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .testTag("calendar.time.hour.$hour")
        .semantics(properties = semanticsAction)

    TextButton(
        onClick = onClick,
        modifier = itemModifier,
        colors = ButtonDefaults.textButtonColors(
            containerColor = if (selected) CalendarDesign.paleBlue else MaterialTheme.colorScheme.surface,
        )
    ) {
        // The label gets the same twelve flag as the click action, so the displayed text and the
        // stored value follow one format.
        CalendarTimePickerHourLabel(twelve, hour)
    }
}

// On a 12-hour clock, a tapped hour keeps the current half of the day by passing hour >= 12 as the
// pm flag to clockHour. On a 24-hour clock, the hour is stored directly.
private fun CalendarTimePickerHourClickAction(twelve: Boolean, hour: Int, hourDelegate: MutableIntState): () -> Unit = {
    hourDelegate.intValue = if (twelve) CalendarEventRangePolicy.clockHour(hour, hourDelegate.intValue >= 12) else hour
}

private fun CalendarTimePickerHourSemantics(selected: Boolean): SemanticsPropertyReceiver.() -> Unit = { this.selected = selected }

// The hour as the list shows it: 1 to 12 on a 12-hour clock (pickerHours), 0 to 23 otherwise.
@Composable
private fun CalendarTimePickerHourLabel(twelve: Boolean, hour: Int) = Text(hour.toString())
