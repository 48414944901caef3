/*
 * Supplies a connect button's row content: one Text built from calendarText("Connect").
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.lorsaza.calendar.core.calendarText

internal object ConnectButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        Text(calendarText("Connect"))
    }
}
