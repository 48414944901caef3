/*
 * Returns a row label with the meal's title, read from its data under the title key, plus a Saved
 * locally suffix when the meal's id is in pending.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun CalendarPhoneMealWeekLabel(
    meal: CalendarRecord,
    pending: Set<String>,
): @Composable RowScope.() -> Unit =
    {
        Text(
            collabText(
                meal.data,
                "title",
            ) + if (pending.contains(meal.id)) " · ${calendarText("Saved locally")}" else "",
        )
    }
