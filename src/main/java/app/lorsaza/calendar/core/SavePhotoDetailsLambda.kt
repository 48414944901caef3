/*
 * Shows the "Save photo details" label, passed through calendarText, as a Text inside a row.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SavePhotoDetailsLambda {
    @Composable
    operator fun RowScope.invoke() { Text(calendarText("Save photo details")) }
}
