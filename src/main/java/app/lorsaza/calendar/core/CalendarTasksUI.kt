/*
 * Supplies helpers for the calendar task screens: JSON field readers that defer to
 * CalendarTaskPolicy, a locale-aware date formatter, title localization for built-in tasks, a
 * write-permission check and a shared card container. Task data stays as JsonObject, so
 * localization builds new objects instead of changing the input.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private fun JsonObject.taskText(key: String, fallback: String = ""): String =
    CalendarTaskPolicy.text(this, key, fallback)

private fun JsonObject.taskStrings(key: String): List<String> =
    CalendarTaskPolicy.strings(this, key)

@Composable
private fun String.taskDate(): String {
    // Reading the composition local is why this must be called from composable code.
    val presentation = localCalendarPresentation.current
    return CalendarPresentationPolicy.civilDate(this, presentation.locale)
}

// Localizes the task title and every step title.
private fun JsonObject.builtinTaskData(): JsonObject {
    val steps = CalendarTaskPolicy.steps(this).map {
        // Adding the map replaces the existing "title" entry, since later keys win, and keeps the
        // step's other fields.
        JsonObject(it + mapOf("title" to JsonPrimitive(calendarText(it.taskText("title")))))
    }
    return JsonObject(
        this + mapOf(
            "title" to JsonPrimitive(calendarText(taskText("title"))),
            "steps" to JsonArray(steps),
        )
    )
}

private fun CalendarModel.taskWrite(state: CalendarState): Boolean =
    canEditSharedDisplay || (state.user != null && state.snapshot?.household?.role != "viewer")

@Composable
private fun TaskCard(content: @Composable ColumnScope.() -> Unit) = Card(
    modifier = Modifier.fillMaxWidth(),
    colors = CardDefaults.cardColors(containerColor = CalendarDesign.surface),
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}
