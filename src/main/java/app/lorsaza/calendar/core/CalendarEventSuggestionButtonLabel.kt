/*
 * Supplies the suggestion button's row content, a single calendarText label that switches to
 * in-progress wording while busy is true.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun CalendarEventSuggestionButtonLabel(busy: Boolean): @Composable RowScope.() -> Unit = {
    Text(calendarText(if (busy) "Preparing suggestion…" else "Suggest event"))
}
