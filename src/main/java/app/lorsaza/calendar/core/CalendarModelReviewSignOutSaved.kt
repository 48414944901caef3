/*
 * Reads a scope's saved changes from the model's database replica and decodes them as
 * CalendarSavedChanges.
 */
package app.lorsaza.calendar.core

internal class CalendarModelReviewSignOutSaved(
    val model: CalendarModel,
    val scope: String,
) {
    suspend fun run(): Any? {
        return model.database.readReplicaPayload(scope, model.json, CalendarSavedChanges.serializer())
    }
}
