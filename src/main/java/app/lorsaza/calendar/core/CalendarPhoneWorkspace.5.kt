/*
 * Renders a full-width button labelled with a formatted clock time, and opens the platform date
 * picker. Both use the resolved presentation policy: the button reads it from a composition local,
 * and the picker receives it as a parameter.
 */
package app.lorsaza.calendar.core

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.time.LocalDate
import java.time.LocalTime

// Button showing a labelled clock time; clicking it stores `current` in `value`.
@Composable
private fun timeButton(
    value: MutableState<String>,
    current: String,
    label: String,
    prefs: String,
) {
    val policy = LocalCalendarPresentation.current
    // prefs must be an ISO local time such as "07:30"; otherwise parse throws during composition.
    val parsed = LocalTime.parse(prefs)
    OutlinedButton(
        onClick = { value.value = current },
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
    ) {
        // For example, "07:30" yields hour 7 and minute 30, which the policy then formats.
        Text(label + " · " + CalendarPresentationPolicy.clock(parsed.hour, parsed.minute, policy.twelve, policy.language))
    }
}

// DatePicker months are zero-based; the first day of week is shifted to the picker's one-based numbering.
private fun showDatePicker(context: Context, current: LocalDate, onDate: (LocalDate) -> Unit, policy: CalendarPresentationPolicy.Resolved) {
    // Picking March 5 delivers m = 2, which becomes LocalDate.of(y, 3, 5).
    val dialog = DatePickerDialog(context, { _, y, m, d -> onDate(LocalDate.of(y, m + 1, d)) }, current.year, current.monthValue - 1, current.dayOfMonth)
    dialog.datePicker.firstDayOfWeek = policy.firstDay + 1
    // Nothing is returned; the chosen date reaches the caller only through onDate.
    dialog.show()
}
