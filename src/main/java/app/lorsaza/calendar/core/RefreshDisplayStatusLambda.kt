/*
 * Row content that shows the "Refresh display status" label, passed through calendarText, as a
 * Text.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RefreshDisplayStatusLambda: @Composable (RowScope) -> Unit = { Text(calendarText("Refresh display status")) }
