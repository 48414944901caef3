/*
 * Supplies the row content for an outlined button: a single label passed through calendarText and
 * drawn at 18sp.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import kotlin.Unit

private class OutlinedButtonLabel(
    private val label: String,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(calendarText(label), fontSize = 18.sp)
    }
}
