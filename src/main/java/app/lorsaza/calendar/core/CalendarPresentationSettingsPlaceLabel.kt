/*
 * Shows a weather place as its name and country joined by a comma and space. For example, "Oslo"
 * and "Norway" become "Oslo, Norway".
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CalendarPresentationSettingsPlaceLabel(
    private val place: WeatherPlace,
) {
    @Composable operator fun RowScope.invoke() =
        Text("${place.name}, ${place.country}")
}
