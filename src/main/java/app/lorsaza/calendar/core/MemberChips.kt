/*
 * Renders one filter chip per snapshot member inside a flow row, with a colored dot for each
 * member and a selected state for members whose ids are in the assigned list. Clicking a chip
 * toggles that member's assignment through changeMemberAssignment, which also receives the shared
 * classificationChanged and draft states. Chips are disabled unless write is true and the calendar
 * state isn't busy.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

internal class MemberChips(
    private val snapshot: Snapshot,
    private val assigned: List<String>,
    private val categoryChoices: List<CalendarCategoryAppearance>,
    private val write: Boolean,
    private val state: CalendarState,
    private val classificationChanged: MutableState<Boolean>,
    private val draft: MutableState<JsonObject>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        snapshot.members.forEach { member ->
            // Falls back to the primary color when the member color can't be parsed.
            val memberColor = runCatching {
                Color(android.graphics.Color.parseColor(member.color))
            }.getOrDefault(CalendarDesign.primary)
            val selected = member.id in assigned
            // The click handler is remembered with assigned, categoryChoices and member as keys,
            // so it is rebuilt whenever the assigned list changes. Its last argument is true when
            // the member is currently unassigned, so a click adds an unassigned member and removes
            // an assigned one.
            FilterChip(
                selected = selected,
                onClick = remember((assigned), (categoryChoices), (member)) {
                    { changeMemberAssignment(assigned, categoryChoices, classificationChanged, draft, member.id, member.id !in assigned) }
                },
                label = { memberLabel(member) },
                enabled = write && !state.busy,
                leadingIcon = { Box(Modifier.size(12.dp).background(memberColor, CircleShape)) },
            )
        }
    }
}
