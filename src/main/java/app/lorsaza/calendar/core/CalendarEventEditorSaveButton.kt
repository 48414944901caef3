/*
 * Draws the event editor's primary button, which either moves a staged edit on to its destinations
 * step or submits the edit. On click it clears focus and hides the keyboard. If the edit is staged
 * and destinations is still false, it validates the input, sets destinations to true, clears the
 * error and saves a draft through the model. Otherwise it passes all editor state and the current
 * deleting flag to submitCalendarEditor. The label follows the same branches, and the button is
 * enabled only with write access, when not busy and when changed is false.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun CalendarEventEditor.SaveButton(
    displayLayout: Boolean,
) {
    val focus = LocalFocusManager.current
    // The keyboard controller can be null, which is why hide() is called through ?. below.
    val keyboard = LocalSoftwareKeyboardController.current
    Button(
        onClick = {
            focus.clearFocus()
            keyboard?.hide()
            if (staged && !destinations.value) {
                // Parsing runs first. If it throws, destinations stays false, no draft is saved
                // and the message appears in error.
                try {
                    parseCalendarEditor(
                        categoryChoices,
                        classificationChanged,
                        draft,
                        weekdays,
                        monthDays,
                        months,
                        reset,
                    )
                    // This is set before buildCalendarEditorDraft runs, so the builder receives
                    // destinations already true.
                    destinations.value = true
                    error.value = ""
                    model.saveDraft(
                        snapshot.household.id,
                        buildCalendarEditorDraft(
                            draftId,
                            slot,
                            expectedRecord,
                            draft,
                            scope,
                            requestId,
                            newId,
                            classificationChanges,
                            drafts,
                            scopeBases,
                            scopeExceptions,
                            scopeInputs,
                            editedDateFields,
                            reset,
                            classificationChanged,
                            destinations,
                            weekdays,
                            monthDays,
                            months,
                            fingerprint,
                            model,
                        ),
                    )
                } catch (failure: Exception) {
                    // An exception with no message falls back to the generic "Check the event."
                    // text.
                    error.value = failure.message ?: calendarText("Check the event.")
                }
            } else {
                // deleting is read as a plain value at click time, so submitCalendarEditor sees
                // the flag as it stood when the button was pressed.
                submitCalendarEditor(
                    changed,
                    model,
                    snapshot,
                    categoryChoices,
                    classificationChanged,
                    draft,
                    weekdays,
                    monthDays,
                    months,
                    reset,
                    scope,
                    fingerprint,
                    requestId,
                    newId,
                    draftId,
                    slot,
                    expectedRecord,
                    classificationChanges,
                    drafts,
                    scopeBases,
                    scopeExceptions,
                    scopeInputs,
                    editedDateFields,
                    destinations,
                    onDismiss,
                    error,
                    deleting.value,
                )
            }
        },
        modifier = (
            if (displayLayout) {
                // The display layout fills the width, has a minimum height of 48dp and carries the
                // test tag used to find the button.
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("calendar.event.save")
            } else {
                // In the other layout the button keeps its default size and has no test tag.
                Modifier
            }
            ),
        enabled = write && !state.busy && !changed,
        colors = if (displayLayout) {
            // Accent container with white text applies only in the display layout. The other
            // layout uses the default colors.
            ButtonDefaults.buttonColors(
                containerColor = CalendarDesign.accent,
                contentColor = Color.White,
            )
        } else {
            ButtonDefaults.buttonColors()
        },
    ) {
        // deleting takes priority. With deleting and staged both true, the label reads "Confirm
        // delete".
        Text(
            calendarText(
                if (deleting.value) "Confirm delete" else if (staged && !destinations.value) "Next" else "Save",
            ),
        )
    }
}
