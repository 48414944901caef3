/*
 * Builds the main activity screen around a clock that ticks once a second and is converted to the
 * display's time zone. That time, the reminder trigger and the wake deadline decide whether the
 * display rests. The resting flag and the deadline flow into the hosted content and into the
 * effects that drive the hardware, orientation and display settings.
 */
package app.lorsaza.calendar.display

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity

import app.lorsaza.calendar.core.CalendarDisplayHardware
import app.lorsaza.calendar.core.CalendarDisplayMath
import app.lorsaza.calendar.core.CalendarHardwareSync
import app.lorsaza.calendar.core.CalendarPresentationHost
import app.lorsaza.calendar.core.CalendarReminders
import app.lorsaza.calendar.core.CalendarZones

import java.time.Instant

import kotlinx.coroutines.delay

@Composable
internal fun MainActivity.MainActivityContent() {
    val state = model.displayState
    var tick by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The display stays awake while the clock is before this time.
    var wakeUntil by remember { mutableLongStateOf(0L) }
    // Keeps the clock current while composed.
    LaunchedEffect(Unit) {
        while (true) {
            tick = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    val configuration = state?.configuration
    // If the zone id is missing or CalendarZones.zone throws for it, the wall time falls back to
    // UTC instead of failing composition.
    val wall = Instant.ofEpochMilli(tick).atZone(
        runCatching { CalendarZones.zone(state?.timeZone ?: "UTC") }.getOrDefault(
            CalendarZones.zone("UTC"),
        ),
    )
    val trigger by CalendarReminders.current.collectAsState()
    // A pending reminder always keeps the display awake. Otherwise onWake stores a deadline in
    // wakeUntil, and until tick passes it the third argument is true.
    val resting =
        if (trigger == null) {
            CalendarDisplayMath.resting(configuration, wall, tick < wakeUntil)
        } else {
            false
        }
    val density = LocalDensity.current
    val hardware = remember { CalendarDisplayHardware.get(this) }
    val hardwareState by hardware.state.collectAsState()
    // The window is attached once per hardware instance, and the returned detach function runs
    // when this content leaves composition.
    DisposableEffect(hardware) {
        val detach = hardware.attach(window)
        onDispose { detach() }
    }
    CalendarHardwareSync(model)
    CalendarPresentationHost(model) {
        MainActivityHostContent(
            wallClock = wall,
            reminderTrigger = trigger,
            isResting = resting,
            wakeUntil = wakeUntil,
            onWake = { wakeUntil = it },
        )
    }
    LaunchedEffect(resting) {
        hardware.resting(resting)
    }
    LaunchedEffect(state?.settingsVersion, configuration?.orientation) {
        applyOrientation(configuration)
    }
    // Display settings are applied again whenever settings change, the hardware reports a new
    // state, or resting flips.
    LaunchedEffect(state?.settingsVersion, hardwareState, resting) {
        applyDisplaySettings(state, resting, hardwareState)
    }
}
