/*
 * Row content that shows the "Camera settings" label, passed through calendarText, as a single
 * Text.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CameraSettingsLambda: @Composable (RowScope) -> Unit = { Text(calendarText("Camera settings")) }
