/*
 * The phone's History screen: what the user sent to the household's screens, one line each with
 * the file, the screen, when it was sent (in the household's zone) and its delivery state. The
 * first page is loaded when the screen opens; a failed load leaves the list empty.
 */
package app.lorsaza.calendar.core

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
fun CalendarMediaSentHistory(model: CalendarModel, state: CalendarState) {
    val household = state.snapshot?.household ?: return
    val page = remember(household.id) { mutableStateOf<MediaSentPage?>(null) }
    LaunchedEffect(household.id) { runCatching { page.value = CalendarClient(model.transport).mediaSent(household.id) } }
    val presentation = LocalCalendarPresentation.current
    Text(calendarText("Sent by you"), style = MaterialTheme.typography.titleMedium)
    if (page.value?.items?.isEmpty() == true) Text(calendarText("No delivery records yet"), color = CalendarDesign.muted)
    page.value?.items?.forEach { item ->
        Text(listOf(item.filename, item.deviceName, CalendarPresentationPolicy.instant(item.sentAt, household.timeZone, presentation),
            calendarDomainText("mediaDeliveryState", item.status)).joinToString(" · "))
    }
}
