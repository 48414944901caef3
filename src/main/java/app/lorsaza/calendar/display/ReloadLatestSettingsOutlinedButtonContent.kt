/*
 * Renders a button's label as one Text holding calendarText applied to "Reload latest settings".
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.lorsaza.calendar.core.calendarText

private object ReloadLatestSettingsOutlinedButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        Text(calendarText("Reload latest settings"))
    }
}
