/*
 * Row content that shows the "Back" label, passed through calendarText, as a single Text.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val BackLambda: @Composable (RowScope) -> Unit = { Text(calendarText("Back")) }
