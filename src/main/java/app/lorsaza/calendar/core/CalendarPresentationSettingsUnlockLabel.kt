/*
 * Chooses the button label from model.parentUnlocked at composition time. When it is true the
 * label reads "Save weather city", and when it is false it reads "Unlock parent protection".
 * Either string first goes through calendarText.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CalendarPresentationSettingsUnlockLabel(
    private val model: CalendarModel,
) {
    @Composable operator fun RowScope.invoke() = Text(
        calendarText(
            if (model.parentUnlocked) "Save weather city" else "Unlock parent protection",
        ),
    )
}
