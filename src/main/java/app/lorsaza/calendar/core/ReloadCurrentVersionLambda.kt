/*
 * Row content that shows "Reload current version · keep draft" through calendarText, and the
 * middle dot is part of the literal.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ReloadCurrentVersionLambda: @Composable (RowScope) -> Unit = { Text(calendarText("Reload current version · keep draft")) }
