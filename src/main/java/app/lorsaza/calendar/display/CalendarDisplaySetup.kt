/*
 * Runs the calendar display setup as a small page flow kept in one saveable string: welcome, pair,
 * settings or calendar. The first page depends on a "skipped" flag stored in private shared
 * preferences and on whether the state already holds a pairing. Skipping writes that flag, so
 * later launches open the calendar directly. While the pair page is shown and the screen is at
 * least STARTED, a loop polls the model for pairing progress and refreshes the calendar once
 * pairing is confirmed. Illustration and Actions draw the welcome and pair layouts, which sit side
 * by side on wide screens.
 */
package app.lorsaza.calendar.display

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.text.format.DateFormat
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarViewDay
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.lorsaza.calendar.core.CalendarBrightnessSettings
import app.lorsaza.calendar.core.CalendarCardColumns
import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.CalendarDisplayMath
import app.lorsaza.calendar.core.CalendarDropdownMenu
import app.lorsaza.calendar.core.CalendarModel
import app.lorsaza.calendar.core.CalendarPairingSetup
import app.lorsaza.calendar.core.CalendarPresentationPolicy
import app.lorsaza.calendar.core.CalendarReferenceEmpty
import app.lorsaza.calendar.core.CalendarReferenceIcon
import app.lorsaza.calendar.core.CalendarState
import app.lorsaza.calendar.core.CalendarUpdateSettings
import app.lorsaza.calendar.core.CalendarWordmark
import app.lorsaza.calendar.core.LocalCalendarPresentation
import app.lorsaza.calendar.core.R
import app.lorsaza.calendar.core.calendarDescription
import app.lorsaza.calendar.core.calendarErrorText
import app.lorsaza.calendar.core.calendarText
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.delay

// Entry composable of the calendar display setup. It chooses the setup page (welcome, pair, settings or
// calendar) and draws the matching content.
@Composable
fun CalendarDisplaySetup(model: CalendarModel, state: CalendarState, now: Instant) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("calendar-display-setup", Context.MODE_PRIVATE) }
    // The flag is read from preferences only when first remembered; after that, skip() updates
    // this in-memory copy so the UI reacts without reading preferences again.
    val skippedState = remember { mutableStateOf(preferences.getBoolean("skipped", false)) }
    var skipped by skippedState
    // rememberSaveable keeps the page across configuration changes, and the initial choice is made
    // only once. If a pairing appears later, the user is not moved off welcome. For example,
    // skipped false with a non-null state.pairing starts on "pair".
    val pageState = rememberSaveable {
        mutableStateOf(
            when {
                skipped -> "calendar"
                state.pairing != null -> "pair"
                else -> "welcome"
            }
        )
    }
    var page by pageState

    fun openPairing() = openPairing(model, pageState)

    // apply() writes the flag asynchronously while the in-memory flag changes at once. Leaving the
    // pair page also abandons the pairing in progress; welcome has nothing to abandon.
    fun skip() {
        skipped = true
        preferences.edit().putBoolean("skipped", true).apply()
        if (page == "pair") model.abandonDisplayPairing()
        page = "calendar"
    }

    val pairingLifecycle = LocalLifecycleOwner.current
    val today = now.atZone(ZoneId.systemDefault()).toLocalDate()
    // The presentation's locale tag sets the language of the full date text shown on the Today
    // card.
    val presentation = LocalCalendarPresentation.current.let { Locale.forLanguageTag(it.locale) }
    val todayText = today.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(presentation))
    // Keeps the pairing status fresh while the pairing page is shown and the screen is started.
    LaunchedEffect(page, pairingLifecycle) {
        // The effect restarts whenever page changes, so leaving pair cancels the loop.
        // repeatOnLifecycle suspends the loop while the screen is stopped and starts it again when
        // the screen is started.
        if (page == "pair") {
            pairingLifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    model.refreshPairing()
                    // This reads model.uiState after refreshPairing instead of the state
                    // parameter, which holds the value from the last composition and would not
                    // change inside this loop.
                    if (model.uiState.value.pairing?.confirmed == true) model.refresh()
                    // Polling runs every 900 ms while no pairing exists yet, then every 1.5 s once
                    // one does.
                    delay(if (model.uiState.value.pairing == null) 900 else 1_500)
                }
            }
        }
    }
    // After a skip, the settings page also goes to the local calendar, with its settings flag set
    // to true. openPairing is passed along so pairing can still start from there, and the early
    // return bypasses the setup scaffold.
    if (page == "calendar" || (page == "settings" && skipped)) {
        LocalDisplayCalendar(now, page == "settings", ::openPairing)
        return
    }
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(CalendarDesign.canvas)) {
        // At 760 dp and above, the layout uses two columns and 32 dp padding instead of 16 dp.
        val wide = maxWidth >= 760.dp
        Column(modifier = Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(if (wide) 32.dp else 16.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                CalendarDisplayFlowContent(pageState, model, skippedState)
                // The settings page leaves out the setup heading because it shows its own title.
                if (page != "settings") {
                    Text(calendarText("Display-first setup"), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                }
                // Only a user who has skipped gets a way back from pairing. It abandons the
                // pairing like skip() does but does not write preferences again.
                if (skipped && page == "pair") {
                    OutlinedButton(onClick = {
                        model.abandonDisplayPairing()
                        page = "calendar"
                    }) { Text(calendarText("Back to calendar")) }
                }
            }
            when (page) {
                "welcome", "pair" -> {
                    val pairing = page == "pair"
                    if (wide) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                            // wide is passed as showToday, so the Today card appears only in the
                            // two-column layout.
                            Illustration(wide, todayText, Modifier.weight(.9f))
                            Actions(pairing, state, model, skipped, ::openPairing, ::skip, modifier = Modifier.weight(1.1f))
                        }
                    } else {
                        // On narrow screens the illustration is hidden while pairing, which puts
                        // the pairing controls first.
                        if (!pairing) Illustration(wide, todayText, Modifier.fillMaxWidth())
                        Actions(pairing, state, model, skipped, ::openPairing, ::skip)
                    }
                }
                "settings" -> {
                    Text(calendarText("Settings"), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                    CalendarBrightnessSettings()
                    CalendarUpdateSettings()
                    // Adding a display from settings goes through openPairing, which switches to
                    // the pair page and starts pairing.
                    SetupCard(CalendarDesign.palePurple) { DisplaySettingsCard(state, onAddDisplay = ::openPairing, onUnpair = model::unpairDevice) }
                }
            }
        }
    }
}

/**
 * Stacks a fixed card above an optional Today card that shows the formatted date.
 */
@Composable private fun Illustration(showToday: Boolean, todayText: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SetupCard(CalendarDesign.palePurple) { Image(painterResource(R.drawable.calendar_connect_art), null, Modifier.fillMaxWidth().heightIn(min = 165.dp, max = 225.dp).padding(18.dp)) }
        if (showToday) SetupCard(CalendarDesign.palePink) {
            Text(calendarText("Today"), color = CalendarDesign.roseText, fontWeight = FontWeight.Bold)
            Text(todayText, style = MaterialTheme.typography.headlineSmall)
        }
    }
}

/**
 * Shows either the pairing card or the welcome call to action. A skip button always follows; its
 * label becomes "Back to calendar" once the user has skipped.
 */
@Composable private fun Actions(
    pairing: Boolean,
    state: CalendarState,
    model: CalendarModel,
    skipped: Boolean,
    onOpenPairing: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(calendarText(if (pairing) "Calendar display connection" else "Connect a calendar display"), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        if (pairing) {
            SetupCard(CalendarDesign.paleBlue) {
                // The offline notice and the model's error sit above the pairing controls, and
                // both can appear at once.
                if (state.offline) Text(calendarText("Connect to the internet to pair this display."), color = CalendarDesign.roseText)
                state.error?.let { Text(calendarErrorText(it), color = CalendarDesign.errorText) }
                CalendarPairingSetup(model, state)
            }
        } else {
            Text(calendarText("Pair your new Calendar display, then confirm the family on the display."), style = MaterialTheme.typography.bodyLarge)
            // The button is disabled while the state is busy, so a second pairing cannot start in
            // the middle of a request.
            Button(onClick = onOpenPairing, enabled = !state.busy, modifier = Modifier.heightIn(min = 52.dp).testTag("calendar.display.setup.connect"), content = { with(ConnectButtonContent) { invoke() } })
        }
        // The test tag gives UI tests a stable handle on the skip button whatever its label.
        OutlinedButton(onClick = onSkip, modifier = Modifier.heightIn(min = 48.dp).testTag("calendar.display.skip")) { Text(calendarText(if (skipped) "Back to calendar" else "Skip")) }
    }
}

// The page is set before pairing begins, so the polling effect keyed on page starts for the new
// pairing.
internal fun openPairing(model: CalendarModel, page: MutableState<String>) {
    page.value = "pair"
    model.beginPairing()
}

/**
 * A rounded card in the given colour whose content is stacked with a fixed gap.
 */
@Composable private fun SetupCard(color: Color, content: @Composable ColumnScope.() -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = color) {
        Column(modifier = Modifier.padding(CalendarDesign.cardPadding), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/**
 * The display's own connection on the settings page: a paired display can be unpaired here, an
 * unpaired one can start pairing.
 */
@Composable private fun DisplaySettingsCard(state: CalendarState, onAddDisplay: () -> Unit, onUnpair: () -> Unit) {
    Text(calendarText("Calendar display connection"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    Text(calendarText(if (state.paired) "Connected" else "Not connected"), color = CalendarDesign.muted)
    if (state.paired) {
        OutlinedButton(onClick = onUnpair, enabled = !state.busy, modifier = Modifier.heightIn(min = 48.dp).testTag("calendar.display.unpair")) { Text(calendarText("Unpair")) }
    } else {
        Button(onClick = onAddDisplay, enabled = !state.busy, modifier = Modifier.heightIn(min = 48.dp).testTag("calendar.display.pair")) { Text(calendarText("Pair display")) }
    }
}

/*
 * Draws a full-screen calendar display for a tablet or wall screen. It has a left navigation rail
 * of tabs, a header with the date, the clock and actions, and a content area that switches between
 * settings, a calendar view and placeholder pages. All view state lives in LocalDisplayCalendar:
 * the tab, the day/week/month mode, the timeline or cards layout, and the focused date. Menus and
 * taps change that state, and the next recomposition recomputes the date range and the layout.
 * Every connect-style action goes through the single onConnect callback passed in by the caller.
 */
/**
 * Recomposes from the instant passed in, so the clock label, today's date and the Wi-Fi check all
 * advance only as the caller supplies newer instants. Tab, mode, layout and focused date survive
 * configuration changes through rememberSaveable. The two menu flags use plain remember and reset.
 */
@Composable
private fun LocalDisplayCalendar(instant: Instant, openSettings: Boolean, onConnect: () -> Unit) {
    val context = LocalContext.current
    val presentation = LocalCalendarPresentation.current
    // The presentation's locale tag drives the date pattern, the month and day labels, and the
    // clock format. The time zone always comes from the device, not from the presentation.
    val locale = Locale.forLanguageTag(presentation.locale)
    val zone = ZoneId.systemDefault().id
    val today = instant.atZone(ZoneId.of(zone)).toLocalDate()
    // Keying on openSettings discards the saved tab whenever that argument changes. The initial
    // value is then chosen again, so a caller can force the settings tab open.
    var tab by rememberSaveable(openSettings) { mutableStateOf(if (openSettings) "settings" else "calendar") }
    var mode by rememberSaveable { mutableStateOf("week") }
    var layout by rememberSaveable { mutableStateOf("timeline") }
    // Kept as an ISO date string so it can be saved. Null means "follow today", so the view moves
    // on its own after midnight until the user picks a date.
    val focusedDateState = rememberSaveable { mutableStateOf<String?>(null) }
    var focusedDate by focusedDateState
    var viewMenuOpen by remember { mutableStateOf(false) }
    var navigationMenuOpen by remember { mutableStateOf(false) }
    val focused = focusedDate?.let(LocalDate::parse) ?: today
    // Month mode asks for a month range and day or week asks for a mode-based range, both
    // honouring the presentation's first day of week. The result is a pair of start and end dates.
    val range = if (mode == "month") CalendarDisplayMath.monthRange(focused, presentation.firstDay) else CalendarDisplayMath.range(focused, mode, presentation.firstDay)
    // Walks forward one day at a time and stops once the next day would pass range.second, so both
    // ends are included. For example, Monday the 3rd to Sunday the 9th gives 7 dates. The seed
    // date is always emitted, even if the range is inverted.
    val dates = generateSequence(range.first) { it.plusDays(1).takeIf { date -> date <= range.second } }.toList()
    // The order here is the rail order, and the count sets each tab's share of the rail height.
    val switcherTabs = listOf("overview", "calendar", "tasks", "rewards", "lists", "meals", "photos", "settings")
    // Network state is re-read only when the displayed time moves into a new 15-second slot.
    val connectedToWifi = remember(instant.epochSecond / 15) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // The result is true only when the service, an active network and its capabilities all
        // exist and internet capability is reported. Any null along the chain gives false.
        val capabilities = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
    // The month, weekday and day skeleton is turned into the locale's own field order and
    // punctuation instead of a fixed pattern.
    val todayLabel = today.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "MMMMEEEEd"), locale))
    val nowTime = instant.atZone(ZoneId.of(zone))
    val timeLabel = CalendarPresentationPolicy.clock(nowTime.hour, nowTime.minute, presentation.twelve, presentation.locale)
    BoxWithConstraints(Modifier.fillMaxSize().background(CalendarDesign.canvas)) {
        // contentWidth is the width left beside the 72dp rail. It only caps the header's action
        // row below.
        val navigationWidth = 72.dp; val topBarHeight = 58.dp; val contentWidth = maxWidth - navigationWidth
        // The rail height below the top bar is split evenly across the 8 tabs, with a 66dp floor.
        // At 800dp tall each tab gets (800−58)/8 ≈ 92.75dp. At 500dp the floor applies, the tabs
        // overflow and the rail scrolls.
        val tabHeight = ((maxHeight - topBarHeight) / switcherTabs.size).coerceAtLeast(66.dp)
        // The calendar's minimum height leaves 218dp for the header and chrome, clamped to
        // 220–920dp. So 800dp gives 582dp, 400dp gives 220dp and 1200dp gives 920dp.
        val calendarHeight = (maxHeight - 218.dp).coerceIn(220.dp, 920.dp)
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.width(navigationWidth).fillMaxHeight().background(CalendarDesign.line.copy(alpha = 0.4f))) {
                Box(Modifier.fillMaxWidth().height(topBarHeight), contentAlignment = Alignment.Center) {
                    IconButton(onClick = { navigationMenuOpen = true }, modifier = Modifier.testTag("calendar.display.menu").semantics { contentDescription = calendarText("More") }) { Icon(Icons.Default.Menu, null, tint = CalendarDesign.ink, modifier = Modifier.size(30.dp)) }
                    // Each item closes the menu before acting. Wi-Fi, Accounts, Privacy and About
                    // all land on the settings tab, and only Setup code calls onConnect.
                    CalendarDropdownMenu(expanded = navigationMenuOpen, onDismissRequest = { navigationMenuOpen = false }) {
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.Wifi, null) }, text = { Text(calendarText("Wi-Fi")) }, onClick = { navigationMenuOpen = false; tab = "settings" })
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.QrCode, null) }, text = { Text(calendarText("Setup code")) }, onClick = { navigationMenuOpen = false; onConnect() })
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.AccountCircle, null) }, text = { Text(calendarText("Accounts")) }, onClick = { navigationMenuOpen = false; tab = "settings" })
                        DropdownMenuItem(text = { Text(calendarText("Privacy")) }, onClick = { navigationMenuOpen = false; tab = "settings" })
                        DropdownMenuItem(text = { Text(calendarText("About")) }, onClick = { navigationMenuOpen = false; tab = "settings" })
                    }
                }
                // weight(1f) gives the tab list whatever height the top bar leaves. The scroll
                // matters only when the 66dp floor makes the tabs taller than that.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    switcherTabs.forEach { item ->
                        val selected = tab == item
                        // Selection semantics with Role.Tab let accessibility services report the
                        // current tab, and the selected tab is painted white. The inner row is
                        // fixed at 66dp, so any extra tab height stays empty below the label.
                        Surface(Modifier.fillMaxWidth().heightIn(min = tabHeight).testTag("calendar.display.nav.$item").calendarDescription("Open {0}", listOf(displayName(item))).selectable(selected, role = Role.Tab) { tab = item }, color = if (selected) Color.White else Color.Transparent) {
                            Row(Modifier.fillMaxWidth().height(66.dp).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                DashMark(item)
                                Text(displayName(item), color = if (item == tab) CalendarDesign.ink else CalendarDesign.ink.copy(.70f), fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
            // Takes the width beside the rail. It is a Box rather than a Column so the floating
            // button can be aligned over the scrolling content.
            Box(Modifier.weight(1f).fillMaxHeight().background(CalendarDesign.line.copy(alpha = .2f)), contentAlignment = Alignment.TopStart) {
                Column(Modifier.fillMaxSize()) {
                    // The header is hidden on the settings tab, which has its own title.
                    if (tab != "settings") Row(Modifier.fillMaxWidth().heightIn(min = 70.dp).background(Color.White).padding(horizontal = 20.dp, vertical = 8.dp).testTag("calendar.display.header"), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(todayLabel, color = CalendarDesign.ink, fontSize = 26.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                            Text(timeLabel, color = CalendarDesign.ink, fontSize = 26.sp, maxLines = 1)
                        }
                        // The action row is capped at 62% of the content width and scrolls
                        // sideways beyond that, so the date and time keep at least the rest. At
                        // 1208dp of content width the cap is about 749dp.
                        Row(Modifier.widthIn(max = contentWidth * .62f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = onConnect, modifier = Modifier.calendarDescription("Connect display")) { DashMark("local-display-logo") }
                            // The view menu and the search and refresh buttons exist only on the
                            // calendar tab. The connect and Wi-Fi buttons show on every
                            // non-settings tab.
                            if (tab == "calendar") Box(contentAlignment = Alignment.TopStart) {
                                TextButton(onClick = { viewMenuOpen = true }, modifier = Modifier.testTag("calendar.display.view")) { ViewButtonLabel(mode) }
                                CalendarDropdownMenu(expanded = viewMenuOpen, onDismissRequest = { viewMenuOpen = false }) {
                                    // The lowercase mode key is capitalised with Locale.ROOT
                                    // before the text lookup, so "day" is looked up as "Day".
                                    // Changing mode keeps the focused date, so the new range is
                                    // built around it.
                                    listOf("day", "week", "month").forEach { item -> DropdownMenuItem(text = { Text(calendarText(item.replaceFirstChar { it.uppercase(Locale.ROOT) })) }, onClick = { mode = item; viewMenuOpen = false }) }
                                    HorizontalDivider()
                                    DropdownMenuItem(leadingIcon = { Icon(Icons.Default.ViewAgenda, null) }, text = { Text(calendarText("Timeline")) }, onClick = { layout = "timeline"; viewMenuOpen = false })
                                    DropdownMenuItem(leadingIcon = { Icon(Icons.Default.CalendarViewDay, null) }, text = { Text(calendarText("Cards")) }, onClick = { layout = "cards"; viewMenuOpen = false })
                                }
                            }
                            if (tab == "calendar") IconButton(onClick = onConnect, modifier = Modifier.calendarDescription("Search events").testTag("calendar.display.search")) { DashMark("search") }
                            if (tab == "calendar") IconButton(onClick = onConnect, modifier = Modifier.calendarDescription("Refresh calendar")) { Icon(Icons.Default.Refresh, null, tint = CalendarDesign.ink, modifier = Modifier.size(30.dp)) }
                            // The description follows the same 15-second Wi-Fi value as the icon.
                            // Tapping it opens settings.
                            IconButton(onClick = { tab = "settings" }, modifier = Modifier.calendarDescription(if (connectedToWifi) "Connected via Wi-Fi" else "Wi-Fi is not connected")) { WifiIcon(connectedToWifi) }
                        }
                    }
                    // Settings, calendar and every other tab are mutually exclusive branches. Tabs
                    // without their own screen fall through to the placeholder with a Connect
                    // button.
                    if (tab == "settings") Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                        Text(calendarText("Settings"), fontSize = 28.sp, fontWeight = FontWeight.Medium); SetupCard(CalendarDesign.surface) { SettingsConnectionCard(onConnect) }
                        SetupCard(CalendarDesign.surface) { LocalCalendarSettingsScreen(Modifier.heightIn(min = 330.dp, max = 720.dp)) }; SetupCard(CalendarDesign.surface) { AppSettingsScreen(Modifier.heightIn(min = 330.dp, max = 760.dp)) }
                    } else if (tab == "calendar") Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Surface(shape = RoundedCornerShape(28.dp), color = CalendarDesign.line.copy(alpha = .5f)) {
                                CalendarSurfaceContent(focusedDateState, focused, mode, locale)
                            }
                            // Clearing the focused date, rather than storing today's date, makes
                            // the view track the clock again.
                            TextButton(onClick = { focusedDate = null }) { Text(calendarText("Today"), color = CalendarDesign.ink, fontSize = 24.sp) }
                        }
                        // Month taps focus the date and jump to day mode, cards taps only move
                        // focus, and timeline taps do both. The cards and timeline branches are
                        // both fed an empty event list and calendarHeight as their minimum height.
                        if (mode == "month") LocalDisplayMonth(range.first, today, focused, locale, calendarHeight) { focusedDate = it.toString(); mode = "day" }
                        else if (layout == "cards") CalendarCardColumns(dates, emptyList(), today, zone, { focusedDate = it.toString() }, null, boardHeight = calendarHeight) { _, _ -> }
                        else DisplayTimeline(dates, emptyList(), today, instant, zone, locale, presentation, { focusedDate = it.toString(); mode = "day" }, {}, null, null, minHeight = calendarHeight)
                    } else Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) { Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) { CalendarReferenceEmpty(if (tab == "photos") "gallery" else "cloud", Modifier.size(180.dp)); Text(displayName(tab), fontSize = 26.sp, fontWeight = FontWeight.Medium); Button(onClick = onConnect, modifier = Modifier.heightIn(min = 52.dp)) { Text(calendarText("Connect")) } } }
                }
                // Appears only on the calendar tab. It is placed last in the Box so it draws above
                // the scrolling content at the bottom-end corner.
                if (tab == "calendar") ExtendedFloatingActionButton(text = { Text(calendarText("Connect")) }, icon = { Icon(Icons.Default.Add, null) }, onClick = onConnect, modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp).testTag("calendar.empty.connect"), containerColor = CalendarDesign.palePink, contentColor = CalendarDesign.roseText)
            }
        }
    }
}

/**
 * Capitalises the first letter with Locale.ROOT and uses the result as the lookup key. "meals"
 * becomes "Meals" before translation, so lowercase tab keys share text keys with the button
 * labels.
 */
private fun displayName(name: String) = calendarText(name.replaceFirstChar { it.uppercase(Locale.ROOT) })

/**
 * Stores the navigated date back as an ISO string, keeping the saveable state's type. Month, week
 * or day stepping is left to CalendarDisplayMath.navigate according to mode and delta.
 */
private fun move(date: LocalDate, mode: String, focusedDate: MutableState<String?>, delta: Int) {
    focusedDate.value = CalendarDisplayMath.navigate(date, mode, delta.toLong()).toString()
}

/**
 * The period switcher: previous, the focused period's title and next. Day mode names the full
 * date; week and month name the month and year.
 */
@Composable private fun CalendarSurfaceContent(focusedDate: MutableState<String?>, focused: LocalDate, mode: String, locale: Locale) {
    val title = focused.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, if (mode == "day") "yMMMMEEEEd" else "yMMMM"), locale))
    Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { move(focused, mode, focusedDate, -1) }, modifier = Modifier.calendarDescription("Previous period").testTag("calendar.display.previous")) { DashMark("previous") }
        Text(title, color = CalendarDesign.ink, fontSize = 22.sp, maxLines = 1, modifier = Modifier.testTag("calendar.display.period"))
        IconButton(onClick = { move(focused, mode, focusedDate, 1) }, modifier = Modifier.calendarDescription("Next period").testTag("calendar.display.next")) { DashMark("next") }
    }
}

/**
 * A rail or header glyph by key. The local display's logo is the Lorsaza mark; every other key is
 * a reference icon.
 */
@Composable private fun DashMark(kind: String) {
    if (kind == "local-display-logo") CalendarWordmark(Modifier.size(30.dp), foreground = true)
    else CalendarReferenceIcon(kind, size = 30)
}

// The view menu's button: the current mode's name and an expand mark.
@Composable private fun ViewButtonLabel(mode: String) {
    Text(displayName(mode), color = CalendarDesign.ink, fontSize = 22.sp)
    CalendarReferenceIcon("down", size = 24)
}

// Wi-Fi or Wi-Fi off, as the last connectivity check found it.
@Composable private fun WifiIcon(connected: Boolean) {
    CalendarReferenceIcon(if (connected) "wifi" else "wifi-off", size = 30)
}

/*
 * Renders one month as a grid of 42 tappable date cells starting at a given date, reporting the
 * tapped date through a callback. Weekday headers and day cells share one column width, a seventh
 * of a grid width derived from the available width and font scale, so headers stay aligned over
 * their columns. Cell colour marks today and the selected date, and each cell's inner content is
 * delegated to DayContent.
 */
// Draws a six-week month grid starting at [first]: a row of weekday names followed by the day cells,
// scrolling horizontally when the available width is narrower than the grid.
@Composable
private fun LocalDisplayMonth(
    first: LocalDate,
    today: LocalDate,
    selected: LocalDate,
    locale: Locale,
    viewportHeight: Dp,
    onDate: (LocalDate) -> Unit,
) {
    // Font scale is floored at 1, so a system text size below normal never narrows the grid below
    // its base width.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The grid is at least seven columns of 132dp times font scale; at scale 1.5 that is
        // 1386dp, so on a 400dp-wide box the Column overflows and horizontalScroll lets the user
        // pan.
        val gridWidth = maxOf(maxWidth, 132.dp * fontScale * 7f)
        Column(
            Modifier
                .horizontalScroll(rememberScrollState())
                .width(gridWidth)
                .background(Color.White),
        ) {
            // Header names come from the seven dates starting at first, so weekday order follows
            // whatever weekday first falls on.
            Row {
                (0L..6L).forEach { offset ->
                    val day = first.plusDays(offset).dayOfWeek
                    Text(
                        day.getDisplayName(TextStyle.SHORT_STANDALONE, locale),
                        Modifier.width(gridWidth / 7f).padding(10.dp),
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            (0L..41L).chunked(7).forEach { week ->
                Row(Modifier.fillMaxWidth()) {
                    // Each cell is a sixth of viewportHeight but at least 60dp, so six rows fill
                    // the viewport unless it is under 360dp, where the grid grows taller instead.
                    week.forEach { offset ->
                        val date = first.plusDays(offset)
                        // The click lambda is remembered per onDate and date, so recomposition
                        // reuses it unless either changes.
                        Surface(
                            onClick = remember(onDate, date) { { onDate(date) } },
                            modifier = Modifier
                                .width(gridWidth / 7f)
                                .height((viewportHeight / 6).coerceAtLeast(60.dp))
                                .border(.7.dp, CalendarDesign.line)
                                .calendarDescription(
                                    "Select {0}",
                                    listOf(CalendarPresentationPolicy.civilDate(date.toString(), locale.toLanguageTag())),
                                ),
                            color = when {
                                // Today is tested before selection, so a date that is both today
                                // and selected shows pink.
                                date == today -> CalendarDesign.palePink
                                date == selected -> CalendarDesign.paleBlue
                                else -> Color.White
                            },
                        ) { DayContent(date, locale, today) }
                    }
                }
            }
        }
    }
}

// One month cell: the day of the month, bold for today.
@Composable
private fun DayContent(date: LocalDate, locale: Locale, today: LocalDate) {
    Text(
        CalendarPresentationPolicy.number(date.dayOfMonth, locale.toLanguageTag()),
        Modifier.padding(10.dp),
        color = CalendarDesign.ink,
        fontSize = 20.sp,
        fontWeight = if (date == today) FontWeight.Bold else FontWeight.Normal,
    )
}
