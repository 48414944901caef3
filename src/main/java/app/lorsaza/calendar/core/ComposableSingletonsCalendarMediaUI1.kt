/*
 * One RowScope label lambda, created once with the file, showing calendarText("Keep draft and
 * close").
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ComposableSingletonsCalendarMediaUI1Lambda_1081228354: @Composable RowScope.() -> Unit =
    { Text(calendarText("Keep draft and close")) }
