/*
 * Row content that shows the "Pair display" label, passed through calendarText, as a Text.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PairDisplayLambda: @Composable (RowScope) -> Unit = { Text(calendarText("Pair display")) }
