/*
 * Hands the editor's back action to backFromDestinations. It passes the model, snapshot and
 * destinations flag, plus the same draft, scope and date inputs that the save button gives
 * buildCalendarEditorDraft. Every argument is passed by name, so the parameter order of that
 * function does not matter here.
 */
package app.lorsaza.calendar.core

internal fun CalendarEventEditor.onBack() {
    backFromDestinations(
        model = model,
        snapshot = snapshot,
        destinations = destinations,
        draftId = draftId,
        slot = slot,
        expectedRecord = expectedRecord,
        draft = draft,
        scope = scope,
        requestId = requestId,
        newId = newId,
        classificationChanges = classificationChanges,
        drafts = drafts,
        scopeBases = scopeBases,
        scopeExceptions = scopeExceptions,
        scopeInputs = scopeInputs,
        editedDateFields = editedDateFields,
        reset = reset,
        classificationChanged = classificationChanged,
        weekdays = weekdays,
        monthDays = monthDays,
        months = months,
        fingerprint = fingerprint,
    )
}
