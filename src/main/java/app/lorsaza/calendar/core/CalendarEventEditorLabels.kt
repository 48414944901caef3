/*
 * The small pieces the event editors share: the category button's label and menu, the labels of
 * the calendar and member chips and of the save button, the text a refused event shows, and the
 * button of a save that runs in the background (disabled while the model is busy with it).
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal fun calendarColor(hex: String, fallback: Color = CalendarDesign.primary): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(fallback)

@Composable
internal fun CategoryButtonLabel(appearance: CalendarCategoryAppearance) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(12.dp).background(calendarColor(appearance.color), CircleShape))
        Text(calendarText("Category: {0}", listOf(appearance.title)))
    }
}

// "Automatic" first, then each category; a choice closes the menu.
@Composable
internal fun CategoryMenuItems(categoryOptions: List<CalendarCategoryAppearance>, categoryChoice: MutableState<String?>, categoryMenu: MutableState<Boolean>) {
    DropdownMenuItem(text = { Text(calendarText("Automatic")) }, onClick = { categoryChoice.value = null; categoryMenu.value = false })
    categoryOptions.forEach { option ->
        DropdownMenuItem(text = { Text(option.title) }, onClick = { categoryChoice.value = option.id; categoryMenu.value = false })
    }
}

@Composable
internal fun CalendarSourceChipLabel(source: CalendarSource) = Text(source.name)

@Composable
internal fun MemberChipLabel(member: MemberProfile) = Text(member.name)

@Composable
internal fun CalendarSaveLabel() = Text(calendarText("More options"))

// The message of a refused event, or the editor's general hint when it has none.
internal fun calendarEventValidationSource(error: Exception): String = error.message ?: "Check the event."

// key names the action for a test or a log; the model's busy state disables the button meanwhile.
@Composable
internal fun CalendarProgressButton(key: String, modifier: Modifier = Modifier, enabled: Boolean = true, text: String, onClick: () -> Unit) =
    Button(onClick, modifier, enabled) { Text(text) }

// Keywords typed with commas, trimmed, without empty or repeated ones.
internal fun parseCategoryKeywords(text: String): List<String> = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
