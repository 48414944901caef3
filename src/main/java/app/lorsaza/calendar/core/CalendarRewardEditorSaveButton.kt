/*
 * Draws the reward editor's Save button, which checks the title, description and star cost fields
 * only when tapped. If they pass, it builds the reward data and draft from those fields and hands
 * them, with the base record and onDismiss, to model.saveReward. Otherwise it writes one fixed
 * message into errorState. The button is enabled only while parent is true, state is not busy, and
 * neither changed nor pending is set.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("FunctionName")
@Composable
internal fun CalendarRewardEditorSaveButton(
    model: CalendarModel,
    draft: CalendarDraft,
    onDismiss: () -> Unit,
    parent: Boolean,
    state: CalendarState,
    changed: Boolean,
    pending: Boolean,
    costState: MutableState<String>,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    errorState: MutableState<String>,
    baseState: MutableState<CalendarRecord?>,
    id: String,
    newId: String,
) {
    // Inputs are read and validated only when the button is tapped.
    Button(
        onClick = remember(model, draft, onDismiss) {
            {
                // toLongOrNull gives null for empty, decimal or overlong text, so "12.5" or ""
                // fails the cost check below.
                val cost = costState.value.toLongOrNull()
                val titleLength = titleState.value.trim().length
                // Trimming first means a title of only spaces counts as length 0 and is rejected.
                if (titleLength in 1..160 &&
                    descriptionState.value.trim().length <= 1000 &&
                    cost != null && cost in 1L..100_000L
                ) {
                    model.saveReward(
                        rewardEditorData(titleState, descriptionState, costState),
                        baseState.value,
                        rewardEditorDraft(id, draft, newId, baseState, titleState, descriptionState, costState),
                        onDismiss,
                    )
                } else {
                    // A single message covers all three rules, because the check does not say
                    // which field failed.
                    errorState.value =
                        "Enter a title of 1\u2013160 characters, a description up to 1000 characters, and a whole star cost from 1 to 100000."
                }
            }
        },
        enabled = parent && !state.busy && !changed && !pending,
        content = { Text("Save") },
    )
}
