/*
 * Renders the body of a card for a saved collaboration operation. A pending operation shows only
 * status text. Any other status adds a Review button. For apply operations, that button
 * re-proposes the saved intent through workspacePropose, sharing the reviewId and preview state.
 * For all others, it asks the model to undo collaboration on the matching record.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

@Composable
internal fun ColumnScope.batchPanel(
    operation: LocalOperation,
    reviewId: MutableState<String?>,
    model: CalendarModel,
    preview: MutableState<CollaborationPreview?>,
    records: List<CalendarRecord>,
    write: Boolean,
    state: CalendarState,
) {
        Text(
            calendarText(
                if (operation.status == "pending") "Waiting for confirmation" else "Saved batch needs review",
            ),
        )
        Text(calendarText("Your choices are saved on this device."))
        // Pending operations get no button, so no review can start while confirmation is
        // outstanding.
        if (operation.status != "pending") {
            // A missing or non-object intent makes the click do nothing, and so does the absence
            // of any record with the operation's entityId. Unlike the other cards, the button also
            // requires the state to be online.
            TextButton(
                onClick = {
                    if (operation.path.endsWith("/apply")) {
                        // The cast only lets the body be indexed by key. The value it reads is
                        // then checked with as? JsonObject.
                        @Suppress("UNCHECKED_CAST")
                        (operation.body as Map<String, Any?>)["intent"]
                            ?.let { it as? JsonObject }
                            ?.let { intent ->
                                propose(model, reviewId, preview, CalendarCollaborationPolicy.savedIntent(intent), operation.entityId, operation.id)
                            }
                    } else {
                        records.firstOrNull { it.id == operation.entityId }?.let { model.undoCollaboration(it, operation.id) }
                    }
                },
                enabled = write && !state.offline && !state.busy,
            ) {
                Text(calendarText("Review"))
            }
        }
    }
