/*
 * Provides a button label Text whose string is calendarText applied to "Refresh network status".
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.lorsaza.calendar.core.calendarText

private object RefreshNetworkStatusTextButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        Text(calendarText("Refresh network status"))
    }
}
