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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.lorsaza.calendar.core.CalendarBrightnessSettings
import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.CalendarModel
import app.lorsaza.calendar.core.CalendarPairingSetup
import app.lorsaza.calendar.core.CalendarState
import app.lorsaza.calendar.core.CalendarUpdateSettings
import app.lorsaza.calendar.core.LocalCalendarPresentation
import app.lorsaza.calendar.core.calendarErrorText
import app.lorsaza.calendar.core.calendarText
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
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
    var skipped by remember { mutableStateOf(preferences.getBoolean("skipped", false)) }
    // rememberSaveable keeps the page across configuration changes, and the initial choice is made
    // only once. If a pairing appears later, the user is not moved off welcome. For example,
    // skipped false with a non-null state.pairing starts on "pair".
    var page by rememberSaveable {
        mutableStateOf(
            when {
                skipped -> "calendar"
                state.pairing != null -> "pair"
                else -> "welcome"
            }
        )
    }

    // The page is set before pairing begins, so the polling effect keyed on page starts for the
    // new pairing.
    fun openPairing() {
        page = "pair"
        model.beginPairing()
    }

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
        SetupCard(CalendarDesign.palePurple, ComposableSingletonsCalendarDisplaySetup.lambda1951964399)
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
            Button(onClick = onOpenPairing, enabled = !state.busy, modifier = Modifier.heightIn(min = 52.dp), content = ComposableSingletonsCalendarDisplaySetup.lambda1635739407)
        }
        // The test tag gives UI tests a stable handle on the skip button whatever its label.
        OutlinedButton(onClick = onSkip, modifier = Modifier.heightIn(min = 48.dp).testTag("calendar.display.skip")) { Text(calendarText(if (skipped) "Back to calendar" else "Skip")) }
    }
}
