/*
 * Draws a toolbar of selection actions for calendar media inside a flow row. The selection is a
 * caller-owned set of record ids: Select visible fills it, Clear empties it, and the count and
 * further actions appear only while it is non-empty. Add to album and Delete run nothing
 * themselves; they only raise flags in caller state so another part can open the matching flow.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import kotlin.collections.emptySet

@Composable
internal fun FlowRowScope.CalendarMediaSelectionRow(
    selectedState: MutableState<Set<String>>,
    visible: List<CalendarRecord>,
    limitState: MutableIntState,
    writable: Boolean,
    model: CalendarModel,
    addToAlbumState: MutableState<Boolean>,
    state: CalendarState,
    albums: List<CalendarRecord>,
    bulkDeleteState: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            // Selects the ids of the records currently shown, up to the limit
            val batch = visible.take(
                limitState.intValue
            ).map {
                it.id
            }.toSet()
            selectedState.value = batch
        }
    ) {
        Text(
            text = calendarText(
                source = "Select visible"
            )
        )
    }
    // Reading the state here makes the count and actions recompose whenever the selection changes.
    if (selectedState.value.isNotEmpty()
    ) {
        Text(
            text = calendarText(
                source = "{0} selected",
                args = listOf(
                    selectedState.value.size
                )
            ),
            modifier = Modifier.align(
                Alignment.CenterVertically
            )
        )
        TextButton(
            onClick = {
                selectedState.value = emptySet()
            }
        ) {
            Text(
                text = calendarText(
                    source = "Clear"
                )
            )
        }
        // A shared display hides the editing actions even when writable is true.
        if (writable && !model.isSharedDisplay()
        ) {
            OutlinedButton(
                onClick = {
                    addToAlbumState.value = true
                },
                enabled = !state.offline && albums.isNotEmpty()
            ) {
                Text(
                    text = calendarText(
                        source = "Add to album"
                    )
                )
            }
            TextButton(
                onClick = {
                    bulkDeleteState.value = true
                },
                enabled = !state.offline
            ) {
                Text(
                    text = calendarText(
                        source = "Delete"
                    )
                )
            }
        }
    }
}
