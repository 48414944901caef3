/*
 * A shared button-style row label whose Text shows what calendarText returns for "Show more".
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ShowMoreLambda: @Composable RowScope.() -> Unit =
    { Text(calendarText("Show more")) }
