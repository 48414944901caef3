/*
 * Emits the row content of a confirm button, one Text built from calendarText("Done").
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.lorsaza.calendar.core.calendarText

private object DoneTextButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        Text(calendarText("Done"))
    }
}
