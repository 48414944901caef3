/*
 * Renders a button label: a Text showing the result of calendarText("Photos and screensaver").
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.lorsaza.calendar.core.calendarText

private object PhotosAndScreensaverButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        Text(calendarText("Photos and screensaver"))
    }
}
