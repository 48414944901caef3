/*
 * Returns a FlowRowScope content lambda with two filter chips bound to one shared Boolean state,
 * so Explore and My recipes always show as mutually exclusive choices.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The caller owns explore; the click handlers are remembered without keys, so each is built once
 * and reused across recompositions.
 */
internal fun CalendarMealRecipePickerFlowContent(
    explore: MutableState<Boolean>,
): @Composable FlowRowScope.() -> Unit =
    {
        FilterChip(
            selected = explore.value,
            onClick = remember { { explore.value = true } },
            label = { Text(calendarText("Explore")) },
        )
        FilterChip(
            selected = !explore.value,
            onClick = remember { { explore.value = false } },
            label = { Text(calendarText("My recipes")) },
        )
    }
