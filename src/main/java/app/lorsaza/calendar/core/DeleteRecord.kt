/*
 * Deletes a record through the manager, then closes the confirmation by clearing confirm; if
 * delete throws, confirm stays set.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState

internal suspend fun deleteRecord(
    manager: CalendarMediaManager,
    record: CalendarRecord,
    id: String,
    confirm: MutableState<Pair<CalendarRecord, String>?>
) {
    manager.delete(
        record,
        id
    )

    confirm.value = null
}
