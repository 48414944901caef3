/*
 * Holds row-scoped composable content that shows the archive reward label, passed through
 * calendarText.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val archiveRewardText: @Composable RowScope.() -> Unit = {
    Text(calendarText("Archive reward"))
}
