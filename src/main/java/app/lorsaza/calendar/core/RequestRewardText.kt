/*
 * Defines RowScope composable content rendering one Text with the request reward label from
 * calendarText.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val requestRewardText: @Composable RowScope.() -> Unit = {
    Text(calendarText("Request reward"))
}
