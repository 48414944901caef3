/*
 * Renders one meal slot for one calendar date as a column of buttons. Each existing record opens
 * the edit callback with that record, and, when writing is allowed, a final add button opens it
 * with no record and a JSON seed holding the date and slot. All inputs come through the
 * constructor, and invoke only reads them.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
internal fun CalendarMealSlotContent(
    current: List<CalendarRecord>,
    writable: Boolean,
    date: LocalDate,
    slot: String,
    presentation: CalendarPresentationPolicy.Resolved,
    onEdit: (String, CalendarRecord?, JsonObject?) -> Unit,
    pending: Set<String>,
) {
        Column(Modifier.padding(horizontal = 4.dp)) {
                    // Records keep their list order; an empty list leaves only the add button, or
                    // nothing at all when the slot is read-only.
                    current.forEach { record ->
                        TextButton(
                            onClick = { onEdit("meal", record, null) },
                            contentPadding = PaddingValues(4.dp),
                        ) {
                            // The pending set is handed to the label unchanged.
                            CalendarMealRecordLabel(record, pending)
                        }
                    }
                    if (writable) {
                        // The test tag joins the ISO date and the slot, so each day and slot gets
                        // its own tag. The description fills Add {0} with the slot's domain text
                        // and the civil date in the presentation locale, joined by a middle dot.
                        TextButton(
                            onClick = {
                                onEdit("meal", null, buildJsonObject {
                                    // LocalDate.toString yields ISO-8601 yyyy-MM-dd, the same form
                                    // used in the test tag.
                                    put("date", date.toString())
                                    put("slot", slot)
                                })
                            },
                            modifier = Modifier.fillMaxWidth().testTag("collaboration-meal-add-$date-$slot").calendarDescription(
                                "Add {0}",
                                listOf("${calendarDomainText("mealSlot", slot)} · ${CalendarPresentationPolicy.civilDate(date.toString(), presentation.locale)}"),
                            ),
                            contentPadding = PaddingValues(4.dp),
                        ) {
                            CalendarMealAddLabel()
                        }
                    }
                }
    }
