/*
 * The display app's own settings, which work without pairing: screen brightness and app updates.
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.lorsaza.calendar.core.CalendarBrightnessSettings
import app.lorsaza.calendar.core.CalendarUpdateSettings
import app.lorsaza.calendar.core.calendarText

@Composable
internal fun AppSettingsScreen(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Text(calendarText("Display"), fontSize = 24.sp, fontWeight = FontWeight.Medium)
        CalendarBrightnessSettings()
        CalendarUpdateSettings()
    }
}
