/*
 * A single RowScope composable, made once and shared, that displays calendarText("Send photos &
 * videos").
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val SendPhotosAndVideosLambda: @Composable RowScope.() -> Unit =
    { Text(calendarText("Send photos & videos")) }
