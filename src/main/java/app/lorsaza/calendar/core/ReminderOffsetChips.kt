/*
 * Draws one filter chip per candidate reminder offset, marking a chip selected when its offset is
 * in reminderOffsets. A tap calls toggleReminderOffset with the current list, the shared draft and
 * classificationChanged, passing enabled as the opposite of the chip's selection. Chips are
 * disabled when writing isn't allowed or the state is busy.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonObject

internal class ReminderOffsetChips(
    private val offsets: List<Int>,
    private val reminderOffsets: List<Int>,
    private val categoryChoices: List<CalendarCategoryAppearance>,
    private val write: Boolean,
    private val state: CalendarState,
    private val classificationChanged: MutableState<Boolean>,
    private val draft: MutableState<JsonObject>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        repeat(offsets.size) { index ->
            val offset = offsets[index]
            // Selection comes from plain list membership, so an offset listed twice in offsets
            // shows two chips with the same state.
            val selected = offset in reminderOffsets
            // The keys include selected and reminderOffsets, so each tap acts on the current list
            // and flips the current state rather than a remembered one.
            val toggleOffset = remember(reminderOffsets, categoryChoices, offset, selected) {
                {
                    toggleReminderOffset(
                        currentOffsets = reminderOffsets,
                        categoryChoices = categoryChoices,
                        classificationChanged = classificationChanged,
                        draft = draft,
                        offset = offset,
                        enabled = !selected,
                    )
                }
            }
            FilterChip(
                selected = selected,
                label = { ReminderChipLabel(offset) },
                onClick = toggleOffset,
                // At most five reminders can be selected at once.
                enabled = write && !state.busy && (selected || reminderOffsets.size < 5),
            )
        }
    }
}
