/*
 * Keeps row-scoped composable content drawing the new reward label via calendarText in Text.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val newRewardText: @Composable RowScope.() -> Unit = {
    Text(calendarText("New reward"))
}
