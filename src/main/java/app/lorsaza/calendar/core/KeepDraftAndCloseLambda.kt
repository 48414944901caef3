/*
 * One RowScope label lambda, created once with the file, showing calendarText("Keep draft and
 * close").
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val KeepDraftAndCloseLambda: @Composable RowScope.() -> Unit =
    { Text(calendarText("Keep draft and close")) }
