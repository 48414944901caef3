/*
 * Draws the "refresh" reference icon through CalendarReferenceIcon, passing 24 and
 * CalendarDesign.primary.
 */
package app.lorsaza.calendar.display

import androidx.compose.runtime.Composable

import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.CalendarReferenceIcon

private object RefreshIconContent {
    @Composable
    operator fun invoke() {
        CalendarReferenceIcon("refresh", 24, CalendarDesign.primary)
    }
}
