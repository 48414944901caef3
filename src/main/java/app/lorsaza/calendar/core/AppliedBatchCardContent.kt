/*
 * Renders a card for a collaboration batch record, reading everything from the record's data
 * object. It shows a title built from action and title, then a line with the actor name, the
 * status and three counts. An Undo button appears only when the status is "applied" and actorId
 * equals the model's rewardActorId.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

@Composable
internal fun ColumnScope.receiptPanel(
    record: CalendarRecord,
    model: CalendarModel,
    write: Boolean,
    state: CalendarState,
    busy: Set<String>,
) {
        Text(
            calendarBatchTitle(collabText(record.data, "action"), collabText(record.data, "title")),
            style = MaterialTheme.typography.titleMedium,
        )
        // Missing or non-integer counts become 0. For example, {createdCount: 3, changedCount:
        // "x"} gives [3, 0, 0]. List positions fill {0}, {1} and {2} in order.
        val counts =
            listOf("createdCount", "changedCount", "skippedCount")
                .map { record.data[it]?.jsonPrimitive?.intOrNull ?: 0 }
        Text(
            collabText(record.data, "actorName") + " · " +
                calendarDomainText("collaborationStatus", collabText(record.data, "status")) + " · " +
                calendarText("{0} added · {1} changed · {2} already present", counts),
        )
        // This undo passes no operation id, unlike the review card's undo. It is also disabled
        // while this record's id is in busy.
        if (collabText(record.data, "status") == "applied" && collabText(record.data, "actorId") == model.rewardActorId) {
            TextButton(
                onClick = { model.undoCollaboration(record) },
                enabled = write && !state.offline && !state.busy && record.id !in busy,
            ) { Text(calendarText("Undo")) }
        }
    }
