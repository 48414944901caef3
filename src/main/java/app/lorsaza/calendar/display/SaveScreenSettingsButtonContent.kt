/*
 * Supplies a button label: a single Text showing calendarText of "Save screen settings".
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.lorsaza.calendar.core.calendarText

private object SaveScreenSettingsButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        Text(calendarText("Save screen settings"))
    }
}
