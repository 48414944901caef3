/*
 * Renders a card that copies the meals of the currently shown week into another week. The typed
 * target date and the replace flag live in caller-owned MutableState fields, so edits survive
 * recomposition and stay visible outside this card. Pressing the button checks the date, builds a
 * copy-week JSON payload and passes it to propose with the model, review id and preview state.
 * Failures go into the shared error state instead of escaping. The button is enabled only when
 * write is true and the state is neither offline nor busy.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import java.time.LocalDate

import kotlin.Unit

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
internal fun ColumnScope.copyWeekPanel(
    copyTo: MutableState<String>,
    week: MutableState<LocalDate>,
    reviewId: MutableState<String?>,
    model: CalendarModel,
    preview: MutableState<CollaborationPreview?>,
    replace: MutableState<Boolean>,
    error: MutableState<String?>,
    write: Boolean,
    state: CalendarState,
) {
        CalendarTextField(copyTo.value, { copyTo.value = it }, calendarText("Copy this week to (YYYY-MM-DD)"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(replace.value, { replace.value = it })
            Text(calendarText("Replace destination meals"))
        }
        // Both checks and the propose call sit inside runCatching, so a failed require or any
        // exception thrown by propose lands in error. A failure with a null message falls back to
        // the valid-week text.
        Button(onClick = {
            runCatching {
                // Only an ISO date that round-trips unchanged counts as a valid week.
                require(
                    runCatching { LocalDate.parse(copyTo.value).toString() == copyTo.value }
                        .getOrDefault(false),
                ) { "Choose a valid week." }
                // The first check guarantees that copyTo is exactly the ISO string of its own
                // date, so comparing strings here is the same as comparing the two dates.
                require(copyTo.value != week.value.toString()) { "Choose another week." }
                val payload = buildJsonObject {
                    put("action", "copy-week")
                    put("from", week.value.toString())
                    put("to", copyTo.value)
                    // A ticked checkbox sends "replace" and an unticked one sends "append".
                    put("mode", if (replace.value) "replace" else "append")
                }
                propose(model, reviewId, preview, payload)
            }.onFailure { error.value = it.message ?: calendarText("Choose a valid week.") }
        }, enabled = write && !state.offline && !state.busy) {
            Text(calendarText("Copy selected week"))
        }
    }
