/*
 * Provides a button's row content: one Text built from calendarText("Add Wi-Fi").
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.lorsaza.calendar.core.calendarText

private object AddWifiTextButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        Text(calendarText("Add Wi-Fi"))
    }
}
