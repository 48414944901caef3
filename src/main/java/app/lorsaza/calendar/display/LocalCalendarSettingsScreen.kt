/*
 * Shows the unpaired display's calendar settings as it uses them: the language, the first day of
 * the week and the time zone. They come from the presentation and the device; nothing here is
 * saved, and pairing brings the family's own settings.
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

import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.LocalCalendarPresentation
import app.lorsaza.calendar.core.calendarText

import java.time.DayOfWeek
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

@Composable
internal fun LocalCalendarSettingsScreen(modifier: Modifier = Modifier) {
    val presentation = LocalCalendarPresentation.current
    val locale = Locale.forLanguageTag(presentation.locale)
    // firstDay counts Sunday as 0, DayOfWeek counts it as 7.
    val weekStart = DayOfWeek.of(if (presentation.firstDay == 0) 7 else presentation.firstDay)
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(calendarText("Calendar"), fontSize = 24.sp, fontWeight = FontWeight.Medium)
        LocalCalendarSetting(calendarText("Language"), locale.getDisplayName(locale))
        LocalCalendarSetting(calendarText("Week starts on"), weekStart.getDisplayName(TextStyle.FULL, locale))
        LocalCalendarSetting(calendarText("Time zone"), ZoneId.systemDefault().id)
        Text(calendarText("Connect once to prepare this display for offline use."), color = CalendarDesign.muted)
    }
}

// One setting: its name above its value.
@Composable
private fun LocalCalendarSetting(title: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = CalendarDesign.muted, fontSize = 15.sp)
        Text(value, color = CalendarDesign.ink, fontSize = 19.sp)
    }
}
