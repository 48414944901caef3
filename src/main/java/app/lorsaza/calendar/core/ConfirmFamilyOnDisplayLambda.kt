/*
 * Row content that shows the "Confirm this family on display" label, passed through calendarText,
 * as one Text.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ConfirmFamilyOnDisplayLambda: @Composable (RowScope) -> Unit = { Text(calendarText("Confirm this family on display")) }
