/*
 * Builds the calendar's top-level screen from the model's state: a header row, a body and an
 * optional search bar. The header's left side scrolls and shows the title, clock and weather. Its
 * right side is capped in width and holds the member, view, search, refresh and settings controls.
 * Screen, view and search choices live in state remembered here. The body picks its composable
 * from screen and viewKind. User actions go back through model calls such as refresh, search and
 * setMaterial3, and the results return through model.state.
 */
package app.lorsaza.calendar.display

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.CalendarModel
import app.lorsaza.calendar.core.CalendarReferenceIcon
import app.lorsaza.calendar.core.CalendarReferenceToolbarHost
import app.lorsaza.calendar.core.calendarDescription
import java.time.Instant

// This part of the calendar display root lays out the header: the title, the clock,
// the weather label and the member, view, search, refresh and settings controls.
// Members used here and declared in other parts:
// @Composable private fun memberSelector(memberOpen: MutableState<Boolean>, snapshot: Snapshot, memberName: MutableState<String>)
// @Composable private fun viewSelector(viewOpen: MutableState<Boolean>, viewName: MutableState<String>, viewKind: MutableState<String>)
@Composable
fun CalendarDisplayRoot(
    model: CalendarModel,
    modifier: Modifier = Modifier,
    toolbarHost: CalendarReferenceToolbarHost? = null
) {
    // collectAsState recomposes this function whenever model.state emits, so every read of state
    // below always shows the latest value.
    val state by model.state.collectAsState()
    var menuOpen by remember { mutableStateOf(false) }
    var searchText by remember { mutableStateOf("") }
    var selectedIcon by remember { mutableStateOf("wifi") }
    // screen is set to "settings" by the trailing header button and back to "calendar" by the
    // settings display's back callback.
    var screen by remember { mutableStateOf("calendar") }
    // These are held as MutableState objects rather than delegated vars so the same holders can be
    // passed to memberSelector and viewSelector.
    val memberOpen = remember { mutableStateOf(false) }
    val viewOpen = remember { mutableStateOf(false) }
    val memberName = remember { mutableStateOf("Adult 1") }
    val viewName = remember { mutableStateOf("Day") }
    // In the shown code, viewKind is only handed to viewSelector and read by the body switch. The
    // "day" default falls through to TimeGridDisplay.
    val viewKind = remember { mutableStateOf("day") }
    // BoxWithConstraints exposes maxWidth, which the controls row uses to cap its own width.
    BoxWithConstraints(modifier.fillMaxSize().background(CalendarDesign.page).testTag("calendar.display.root")) {
        Column(Modifier.fillMaxSize()) {
            // Without a supplied host, a remembered host with an empty lambda keeps the same
            // instance across recompositions.
            val host = toolbarHost ?: remember { CalendarReferenceToolbarHost { } }
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 70.dp)
                    .background(Color.White)
                    .padding(horizontal = 20.dp, vertical = 8.dp)
                    .testTag("calendar.display.header"),
                Arrangement.spacedBy(14.dp),
                Alignment.CenterVertically
            ) {
                // weight(1f) gives the title side whatever width the controls leave. Horizontal
                // scrolling lets a long title overflow instead of wrapping.
                Row(
                    Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                    Arrangement.spacedBy(18.dp),
                    Alignment.CenterVertically
                ) {
                    // Text returns Unit, so the let never yields null, and monthTitle is used only
                    // when displayedViewTitle returns null.
                    displayedViewTitle(state.snapshot)?.let { Text(it, color = CalendarDesign.ink, fontSize = 26.sp, fontWeight = FontWeight.Medium, maxLines = 1) }
                        ?: Text(monthTitle(state.snapshot), color = CalendarDesign.ink, fontSize = 26.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                    val now = rememberClock(state.use24Hour, state.clockTimeZone)
                    Text(now, color = CalendarDesign.ink, fontSize = 26.sp, fontWeight = FontWeight.Normal, maxLines = 1)
                    // The weather group appears only when both the snapshot and its weather are
                    // non-null.
                    state.snapshot?.weather?.let { Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) { CalendarReferenceIcon("weather", 30, CalendarDesign.primary); Text(it, color = CalendarDesign.ink, fontSize = 24.sp, maxLines = 1) } }
                }
                // The cap is 62% of the box width, so a 1000dp box gives at most 620dp. Controls
                // beyond that width scroll.
                Row(
                    Modifier
                        .widthIn(max = maxWidth * 0.62f)
                        .horizontalScroll(rememberScrollState()),
                    Arrangement.spacedBy(7.dp),
                    Alignment.CenterVertically
                ) {
                    memberSelector(memberOpen, state.snapshot, memberName)
                    host.content?.invoke(this)
                    // View, search and refresh controls show only on the calendar screen. Settings
                    // keeps just the member selector, host content and the trailing button.
                    if (screen == "calendar") {
                        viewSelector(viewOpen, viewName, viewKind)
                        // Closing the menu also clears searchText, so reopening starts with an
                        // empty field.
                        IconButton({ menuOpen = !menuOpen; if (!menuOpen) searchText = "" }, Modifier.calendarDescription("Search events").testTag("calendar.display.search")) { SearchIcon() }
                        // Refresh is disabled while state.busy is true, so it can't be tapped
                        // again during a refresh.
                        val refreshEnabled = !state.busy
                        IconButton({ model.refresh() }, Modifier.calendarDescription("Refresh calendar"), enabled = refreshEnabled) { RefreshIcon() }
                    }
                    val iconDescription = state.snapshot?.all_day_events
                        ?.maxByOrNull {
                            // Each event is ranked by its start, or its end if the start doesn't
                            // parse, or Instant.MIN if neither does. A dated event therefore beats
                            // an undated one, and on ties maxByOrNull keeps the first. A null or
                            // empty list gives "Close".
                            it.start.compactInstantOrNull()
                                ?: it.end.compactInstantOrNull()
                                ?: Instant.MIN
                        }
                        ?.let { event ->
                        "${if (event.title.isBlank()) "(No title)" else event.title} ${formatDate(event.start)}"
                    } ?: "Close"
                    // The trailing button opens settings and closes the search bar, clearing its
                    // text.
                    IconButton({ selectedIcon = "wifi"; screen = "settings"; menuOpen = false; searchText = "" }, Modifier.calendarDescription("Open settings")) {
                        CalendarReferenceIcon(state.wifiIcon, 24, CalendarDesign.ink)
                    }
                }
            }
            // Any screen other than "settings" shows the calendar body. Any viewKind besides
            // "month" and "agenda", such as "week", goes to TimeGridDisplay with the kind passed
            // through.
            when (screen) {
                "settings" -> CalendarSettingsDisplay(state.snapshot, state.material3, onMaterial3 = model::setMaterial3, onHourCycle = model::setHourCycle, back = { screen = "calendar" })
                else -> when (viewKind.value) {
                    "month" -> MonthDisplay(state.snapshot, searchText)
                    "agenda" -> AgendaDisplay(state.snapshot, searchText)
                    else -> TimeGridDisplay(state.snapshot, viewKind.value, searchText)
                }
            }
            // Each keystroke updates the local text, which filters the body views, and also calls
            // model.search with it.
            if (menuOpen) Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 26.dp, vertical = 18.dp), verticalAlignment = Alignment.CenterVertically) { BasicTextField(searchText, { searchText = it; model.search(it) }, Modifier.fillMaxWidth().testTag("calendar.display.search_field")); SearchIcon() }
        }
    }
}
