/*
 * One RowScope lambda, built once, that renders calendarText("Cancel") inside its row.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val CancelLabelLambda: @Composable RowScope.() -> Unit =
    { Text(calendarText("Cancel")) }
