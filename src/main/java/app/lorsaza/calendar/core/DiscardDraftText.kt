/*
 * Provides row content as a lambda that renders the discard draft label through calendarText.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val discardDraftText: @Composable RowScope.() -> Unit = {
    Text(calendarText("Discard draft"))
}
