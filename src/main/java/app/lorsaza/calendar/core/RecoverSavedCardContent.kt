/*
 * Renders the body of a card for a locally saved change whose target list or recipe was never
 * created, as the card's own text explains. Its one button rebuilds a field object from the
 * operation and passes it to the edit callback as the same kind, with no record and with the
 * parent link cleared. The button is disabled without write access and while the calendar state is
 * busy. It is the body of the workspace's card for such a change (parentMissingPanel in
 * CalendarCollaborationUI.2, whose edit opens the list item or meal editor).
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun recoverSavedCardContent(
    operation: LocalOperation,
    edit: (String, CalendarRecord?, JsonObject) -> Unit,
    write: Boolean,
    state: CalendarState,
): @Composable ColumnScope.() -> Unit = {
    run {
        // The raw kind is looked up under the recordKind group before it fills the {0}
        // placeholder.
        Text(text = calendarText("Recover saved {0}", listOf(calendarDomainText("recordKind", operation.kind))), style = MaterialTheme.typography.titleMedium)
        Text(text = calendarText("The original list or recipe was not created. Your fields are kept. Save a copy in an available list or as a custom meal, then discard the original change in Saved changes & sync."))
        // Passing null as the record argument means no existing record is given to edit. Adding a
        // map to the body overrides an existing key of the same name. For example, an "item" with
        // data {name:"Milk", listId:"L1"} is sent with listId set to "", while any other kind gets
        // recipeId set to JSON null. An empty object is used when neither the request data nor the
        // optimistic record supplies fields.
        Button(
            onClick = {
                // Saved fields come from the request data, else from the optimistic record.
                val body = operation.body["data"] as? JsonObject
                    ?: operation.optimistic?.data
                    ?: JsonObject(emptyMap())
                edit(
                    operation.kind,
                    null,
                    JsonObject(
                        body +
                            mapOf(
                                if (operation.kind == "item") {
                                    "listId" to JsonPrimitive("")
                                } else {
                                    "recipeId" to JsonNull
                                },
                            ),
                    ),
                )
            },
            enabled = write && !state.busy,
        ) { Text(calendarText("Recover as new {0}", listOf(calendarDomainText("recordKind", operation.kind)))) }
    }
}
