/*
 * Lists each field difference among a base, a saved edit and a cloud copy, showing both values
 * and, for conflicting fields, chips to pick a side. The caller owns the selection: chips read
 * choices and report clicks through choose, so nothing changes on screen until the caller updates
 * choices.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonObject

@Composable fun CalendarChangeReview(base: JsonObject, mine: JsonObject, cloud: JsonObject, snapshot: Snapshot, choices: Map<String, String>, choose: (String, String) -> Unit) {
    val presentation = LocalCalendarPresentation.current
    // Differences are not remembered, so they are recomputed on every recomposition.
    for (difference in CalendarSyncEngine.differences(base, mine, cloud)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(CalendarFieldText.name(difference.key), style = MaterialTheme.typography.titleSmall)
            Text(calendarText("Saved edit: {0}", listOf(CalendarFieldText.value(difference.key, difference.mine, snapshot, presentation.twelve))))
            Text(calendarText("Cloud value: {0}", listOf(CalendarFieldText.value(difference.key, difference.cloud, snapshot, presentation.twelve))))
            // Only conflicts offer a choice; a key missing from choices leaves both chips
            // unselected.
            if (difference.conflict) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(choices[difference.key] == "mine", { choose(difference.key, "mine") }, { Text("Use mine") })
                    FilterChip(choices[difference.key] == "cloud", { choose(difference.key, "cloud") }, { Text("Use cloud") })
                }
            }
        }
    }
}
