/*
 * Supplies RowScope composable content showing a single Text whose back label comes from
 * calendarText.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backText: @Composable RowScope.() -> Unit = {
    Text(calendarText("Back"))
}
