/*
 * A reusable row-content lambda whose only child is Text showing calendarText("Choose album &
 * settings").
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ChooseAlbumAndSettingsLambda: @Composable RowScope.() -> Unit =
    { Text(calendarText("Choose album & settings")) }
