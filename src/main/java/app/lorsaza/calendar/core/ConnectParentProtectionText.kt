/*
 * Gives RowScope composable content showing one Text with the parent protection prompt, resolved
 * through calendarText.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val connectParentProtectionText: @Composable RowScope.() -> Unit = {
    Text(calendarText("Connect and unlock parent protection in Family"))
}
