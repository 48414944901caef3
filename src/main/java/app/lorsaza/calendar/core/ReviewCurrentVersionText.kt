/*
 * Defines row-scoped composable content rendering the review current version label passed through
 * calendarText.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val reviewCurrentVersionText: @Composable RowScope.() -> Unit = {
    Text(calendarText("Review current version"))
}
