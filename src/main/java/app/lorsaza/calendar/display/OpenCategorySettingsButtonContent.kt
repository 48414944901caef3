/*
 * Renders a button label Text whose string comes from calendarText("Open category settings").
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.lorsaza.calendar.core.calendarText

private object OpenCategorySettingsButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        Text(calendarText("Open category settings"))
    }
}
