/*
 * Row content that shows the "Save display settings" label, passed through calendarText, as a
 * Text.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SaveDisplaySettingsLabelLambda: @Composable (RowScope) -> Unit = { Text(calendarText("Save display settings")) }
