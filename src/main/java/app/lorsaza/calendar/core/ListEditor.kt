/*
 * Renders the list-templates section of a collaboration card. A scrollable chip row picks an
 * existing list or a new one as the destination. Built-in starter templates and saved listTemplate
 * records follow, each with actions. Applying a starter or adopting a saved record builds a
 * template intent from destination and newTitle and passes it, with reviewId and preview, to
 * model.collaborationWorkspacePropose. Editing and adding go through onEdit with kind
 * "listTemplate". Every action needs write, and proposals are also blocked while the state is
 * offline or busy.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * The MutableState fields are written from this UI, while destination, pending, records, lists and
 * state are only read here.
 */
@Composable
internal fun ColumnScope.listEditor(
    destination: String,
    newTitle: MutableState<String>,
    write: Boolean,
    records: List<CalendarRecord>,
    onEdit: (String, CalendarRecord?, kotlinx.serialization.json.JsonObject?) -> Unit,
    lists: List<CalendarRecord>,
    target: MutableState<String>,
    reviewId: MutableState<String?>,
    model: CalendarModel,
    preview: MutableState<CollaborationPreview?>,
    state: CalendarState,
    pending: Set<String>
) {
        Text(
            calendarText("List templates"),
            style = MaterialTheme.typography.titleLarge
        )
        Row(
            Modifier
                .testTag("collaboration-template-targets")
                .horizontalScroll(
                    rememberScrollState()
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // At most 100 lists get chips. A chip shows as selected when its id equals
            // destination, and a click stores that id in target.
            lists.take(100).forEach { record ->
                FilterChip(destination == record.id, { target.value = record.id }, label = { record.ChipLabel() })
            }
            // Choosing this chip stores the literal "new" in target. When destination equals
            // "new", the name field below is shown.
            FilterChip(destination == "new", { target.value = "new" }, label = { Text(calendarText("Create new list")) })
        }
        if (destination == "new") {
            // The field can be edited only with write permission. Its text reaches the template
            // intent through newTitle.
            CalendarTextField(newTitle.value, { newTitle.value = it }, calendarText("New list name"), enabled = write)
        }
        // Starter templates are loaded once and kept across recompositions.
        val templates = remember { runCatching { CalendarCollaborationPolicy.templates() } }
        // A failed load shows the exception message, or fallback text when the message is null.
        // The loop below then iterates over an empty list.
        templates.exceptionOrNull()?.let {
            Text(
                it.message ?: calendarText("Starter templates unavailable."),
                color = MaterialTheme.colorScheme.error
            )
        }
        templates.getOrDefault(emptyList()).forEach { template ->
            // A list preset with the template's id takes its place.
            (calendarListPreset(collabText(template, "id")) ?: template).let { item ->
                Text(collabText(item, "title"), style = MaterialTheme.typography.titleMedium)
                // The intent carries item, so a matching preset replaces the raw template. The
                // button is disabled when the state is offline or busy.
                TextButton(
                    { propose(model, reviewId, preview, templateIntent(destination, newTitle, item)) },
                    enabled = write && !state.offline && !state.busy,
                    content = { item.TemplateLabel() }
                )
            }
        }
        // Only saved records of kind listTemplate are listed, capped at 100.
        records.filter { it.kind == "listTemplate" }.take(100).forEach { record ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    collabText(record.data, "title"),
                    Modifier.weight(1f)
                )
                /**
                 * Adopting passes a null template together with the record id. The button stays
                 * disabled while that id is in pending.
                 */
                TextButton(
                    { propose(model, reviewId, preview, templateIntent(destination, newTitle, null, record.id)) },
                    enabled = write && !state.offline && !state.busy && record.id !in pending,
                    content = { Text(calendarText("Adopt")) }
                )
                /**
                 * Editing needs only write, not connectivity. It hands onEdit the record with a
                 * null JSON payload.
                 */
                TextButton(
                    { onEdit("listTemplate", record, null) },
                    enabled = write,
                    content = { Text(calendarText("Edit")) }
                )
            }
        }
        // A null record asks onEdit for a new listTemplate. Without write, this button is not
        // rendered at all rather than shown disabled.
        if (write) OutlinedButton(
            { onEdit("listTemplate", null, null) },
            content = { Text(calendarText("Add template"), Modifier.testTag("collaboration-template-add")) }
        )
    }
