package app.lorsaza.calendar.display

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lorsaza.calendar.core.CalendarDisplayHardware
import app.lorsaza.calendar.core.DeviceCredential
import app.lorsaza.calendar.core.Vault
import app.lorsaza.calendar.core.WeatherPlace
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import app.lorsaza.calendar.stubs.CalendarHostRunner
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The paired display through MainActivity, against a household the stand-in keeps: one test a job,
// each in a class of its own, so that every test starts in a JVM of its own (surefire forks one per
// class): in a JVM that had already run a paired display, a later one started without its credential.
abstract class PairedDisplay {
    @get:Rule val compose = createEmptyComposeRule()
    protected val backend = CalendarBackendStandIn().start()
    protected val account = backend.state.seedHousehold()
    protected val device = backend.state.seedDevice(account.householdId)
    protected val today = LocalDate.now(ZoneId.of("Europe/Berlin"))
    protected val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun pair() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.lorsaza.calendar.display.androidx-startup")
        backend.state.seedEvent(account.householdId, "Swimming", today.atTime(7, 0), today.atTime(8, 0), memberIds = listOf(account.memberId))
        // The credential a confirmed pairing leaves in the vault.
        val credential = DeviceCredential(device.id, device.token, account.householdId)
        Vault(context).put("device-v2", Json.encodeToString(DeviceCredential.serializer(), credential))
    }

    @After fun stop() = backend.close()

    protected fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    protected fun tagged(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    protected fun shows(text: String, under: String) = compose.onAllNodes(hasText(text, substring = true) and hasAnyAncestor(hasTestTag(under))).fetchSemanticsNodes().isNotEmpty()
    protected fun titles() = backend.state.records(account.householdId).map { it.data["title"]?.jsonPrimitive?.content }

    // The display's poll runs on the main looper, which moves only when the test moves its clock.
    protected fun synced(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        condition()
    }

    // Starts the display and waits for its first pull, which brings the seeded event (or what ready waits for).
    protected fun paired(ready: () -> Boolean = { shows("Swimming") }, check: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        synced(ready)
        check(it)
    }

    protected fun agenda() {
        compose.onNodeWithTag("calendar.display.tab.calendar").performClick()
        compose.onNodeWithTag("calendar.display.mode.agenda").performClick()
    }

    // The display's settings no longer allow editing.
    protected fun readOnly() {
        val saved = backend.state.devices.getValue(device.id)
        backend.state.devices[device.id] = saved.copy(configuration = saved.configuration.copy(allowEditing = false))
    }

    // Seeds a task due today and ticks it in the family tab's tasks; gives the cloud's task then.
    protected fun tickTask(): () -> JsonPrimitive? {
        val task = backend.state.seedRecord(account.householdId, "task", buildJsonObject { put("title", "Feed the cat"); put("due", today.toString()) })
        compose.onNodeWithTag("calendar.display.tab.family").performClick()
        compose.onNodeWithTag("calendar.display.family.tasks").performClick()
        synced { shows("Feed the cat") }
        compose.onNode(isToggleable()).performClick()
        return { backend.state.records(account.householdId).single { it.id == task.id }.data["completed"]?.jsonPrimitive }
    }

    // Sleep hours that cover the whole day but its first minute.
    protected fun sleepAllDay() {
        val saved = backend.state.devices.getValue(device.id)
        backend.state.devices[device.id] = saved.copy(configuration = saved.configuration.copy(sleepEnabled = true, sleepStart = "00:01", sleepEnd = "00:00"))
    }

    protected fun openSettingsRow(row: String, group: String = "general") {
        compose.onNodeWithTag("calendar.display.tab.settings").performClick()
        synced { tagged("calendar.display.settings.$group") }
        compose.onNodeWithTag("calendar.display.settings.$group").performClick()
        synced { shows(row) }
        compose.onNodeWithText(row).performScrollTo().performClick()
    }
}

@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayCalendarTest : PairedDisplay() {
    @Test
    fun d5TheCalendarShowsTheFamilysEventsAndWeatherFollowsTheCloudAndKeepsItsView() {
        backend.state.seedWeatherPlace(account.householdId, WeatherPlace("Berlin", "Germany"))
        paired {
            compose.onNodeWithTag("calendar.display.overview").assertExists()
            synced { shows("°C", under = "calendar.display.header") }
            synced { backend.state.devices.getValue(device.id).health.isNotEmpty() }
            agenda()
            // The poll brings an event the cloud got since.
            backend.state.seedEvent(account.householdId, "Dentist", today.atTime(9, 0), today.atTime(10, 0))
            synced { shows("Dentist") }
        }
        // The tab and mode chosen are kept for this display.
        paired { compose.onNodeWithTag("calendar.display.mode.agenda").assertExists() }
    }
}

@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayFilterTest : PairedDisplay() {
    @Test
    fun d6MemberCategoryAndSearchFiltersAndPagingNarrowTheCalendarAndItsCards() {
        backend.state.seedEvent(account.householdId, "Dentist", today.atTime(9, 0), today.atTime(10, 0))
        paired {
            agenda()
            synced { shows("Dentist") }
            compose.onNodeWithTag("calendar.display.member.${account.memberId}").performClick()
            compose.waitUntil(5_000) { !shows("Dentist") }
            compose.onNodeWithText("Swimming", substring = true).assertExists()
            compose.onNodeWithTag("calendar.display.clear-filters").performClick()
            compose.onNodeWithTag("calendar.display.category.Health").performClick()
            compose.waitUntil(5_000) { !shows("Swimming") }
            compose.onNodeWithText("Dentist", substring = true).assertExists()
            compose.onNodeWithTag("calendar.display.clear-filters").performClick()
            compose.onNodeWithTag("calendar.display.search").performTextInput("dent")
            compose.waitUntil(5_000) { !shows("Swimming") }
            compose.onNodeWithText("Dentist", substring = true).assertExists()
            compose.onNodeWithTag("calendar.display.clear-filters").performClick()
            // The week's and the day's cards show the day's events; the next day has none.
            compose.onNodeWithTag("calendar.display.layout.cards").performClick()
            listOf("week", "day").forEach { mode ->
                compose.onNodeWithTag("calendar.display.mode.$mode").performClick()
                compose.onNode(hasText("Swimming", substring = true) and hasAnyAncestor(hasTestTag("calendar.card.column.$today"))).assertIsDisplayed()
            }
            compose.onNodeWithTag("calendar.display.next").performClick()
            compose.waitUntil(5_000) { !shows("Swimming") }
            // The family hub shows today's events, whatever day the calendar was paged to.
            compose.onNodeWithTag("calendar.display.tab.family").performClick()
            compose.waitUntil(5_000) { shows("Swimming") }
        }
    }
}

@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayEventEditorTest : PairedDisplay() {
    @Test
    fun d7AnEventTappedOrAddedOnTheDisplayIsSavedThroughTheEventEditor() {
        paired {
            agenda()
            compose.onNodeWithText("Swimming", substring = true).performClick()
            compose.onNode(hasSetTextAction() and hasText("Swimming")).performTextReplacement("Swimming lesson")
            compose.onNodeWithText("Save").performClick()
            // The editor closes once the display has pulled again.
            synced { "Swimming lesson" in titles() && !tagged("calendar.event.save") }
            compose.onNodeWithTag("calendar.display.tab.family").performClick()
            compose.onNodeWithText("Add").performClick()
            synced { shows("New event") }
            compose.onNode(hasSetTextAction()).performTextInput("Piano")
            compose.onNodeWithText("Save").performClick()
            synced { "Piano" in titles() }
            val piano = backend.state.records(account.householdId).single { it.data["title"]?.jsonPrimitive?.content == "Piano" }
            assertEquals("${today}T09:00", piano.data["start"]!!.jsonPrimitive.content)
        }
    }
}

// A display whose settings don't allow editing shows an event without letting it be saved.
@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayReadOnlyEditorTest : PairedDisplay() {
    @Test
    fun d7WithoutEditRightsTheEventEditorCannotSave() {
        readOnly()
        paired {
            agenda()
            compose.onNodeWithText("Swimming", substring = true).performClick()
            compose.onNodeWithText("Save").assertIsNotEnabled()
        }
    }
}

@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DisplaySettingsTest : PairedDisplay() {
    @Test
    fun d9ASavedSettingReachesTheCloudSurvivesARestartAndAStaleOneIsRefused() {
        val twentyFour = "calendar.display.toggle.24-hour"
        // Under the native graphics mode text is measured as it is drawn, so its height follows the font scale.
        fun textHeight() = compose.onNodeWithText("Text size").fetchSemanticsNode().size.height
        paired {
            compose.onNodeWithTag("calendar.display.tab.settings").performClick()
            synced { tagged(twentyFour) }
            val standard = textHeight()
            compose.onNodeWithTag(twentyFour).performScrollTo().performClick()
            // The chips scroll sideways in a row of their own, which performScrollTo stops at: the row below brings them into view.
            compose.onNodeWithText("Screen orientation").performScrollTo()
            compose.onNodeWithTag("calendar.display.choice.large").performClick()
            compose.onNodeWithText("Save changes").performScrollTo().performClick()
            synced { backend.state.devices.getValue(device.id).configuration.timeFormat == "12h" }
            synced { compose.onAllNodesWithText("Save changes").fetchSemanticsNodes().isEmpty() }
            // Large text: the display's text grows.
            synced { textHeight() > standard }
        }
        // The display opens again on its settings, as it was left, and its first pull brings the saved 12-hour clock.
        paired({ compose.onAllNodes(hasTestTag(twentyFour) and isOff()).fetchSemanticsNodes().isNotEmpty() }) {
            compose.onNodeWithTag(twentyFour).assertIsOff()
            // Another device saved the display's settings meanwhile: this save is refused.
            val saved = backend.state.devices.getValue(device.id)
            backend.state.devices[device.id] = saved.copy(settingsVersion = saved.settingsVersion + 1)
            compose.onNodeWithTag(twentyFour).performScrollTo().performClick()
            compose.onNodeWithText("Save changes").performScrollTo().performClick()
            synced { tagged("calendar.display.settings.error") }
            assertEquals("12h", backend.state.devices.getValue(device.id).configuration.timeFormat)
        }
    }
}

@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayBrightnessTest : PairedDisplay() {
    @Test
    fun d10BrightnessMovesTheWindowAndSyncsAndD14TheDiagnosticsAreShared() {
        paired { scenario ->
            openSettingsRow("Brightness")
            val slider = compose.onNodeWithContentDescription("Brightness")
            // A pull that the last idle began lands first: answered before the save but taken after it, it would bring
            // back the settings version the save replaced.
            var served = -1
            while (served != backend.state.requests().size) { served = backend.state.requests().size; repeat(10) { compose.waitForIdle(); Thread.sleep(100) } }
            slider.performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
            fun cloud() = backend.state.devices.getValue(device.id).configuration.brightness
            // The stand-in answers under its state's lock and logs a request under it too. Once it has logged the save
            // (checked before each idle, so the display hasn't taken the reply yet), the lock held here keeps the display's
            // pull after the save waiting: a second change right after goes against the settings version the save gave.
            var waited = 0
            while ((cloud() != 40L || "PATCH display/preferences -> 200" !in backend.state.requests()) && waited++ < 500) { compose.waitForIdle(); Thread.sleep(20) }
            synchronized(backend.state) {
                synced { shows("Brightness is saved on this device.") }
                scenario.onActivity { assertEquals(0.4f, it.window.attributes.screenBrightness, 0.01f) }
                slider.performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
            }
            synced { cloud() == 60L }
            compose.onNodeWithText("Export device diagnostics").performScrollTo().performClick()
            val chooser = shadowOf(context).nextStartedActivity
            val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("app.lorsaza.calendar.display.calendar.diagnostics", shared.authority)
        }
    }
}

@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayRestTest : PairedDisplay() {
    @Test
    fun d11ItRestsInItsSleepHoursAndWakesOnATouch() {
        sleepAllDay()
        paired {
            synced { tagged("calendar.display.rest") }
            compose.onNodeWithTag("calendar.display.rest").performClick()
            compose.waitUntil(5_000) { !tagged("calendar.display.rest") }
        }
    }
}

@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayReminderTest : PairedDisplay() {
    // R1 on the display: the alarm its pull planned goes off, and the pending reminder keeps it awake in its sleep hours.
    @Test
    fun r1AReminderWakesTheRestingDisplay() {
        sleepAllDay()
        val start = Instant.now().plus(Duration.ofMinutes(10)).plusSeconds(10).truncatedTo(ChronoUnit.SECONDS)
        val wall = LocalDateTime.ofInstant(start, ZoneId.of("Europe/Berlin"))
        val event = backend.state.seedEvent(account.householdId, "Dentist", wall, wall.plusHours(1))
        backend.state.seedRecord(account.householdId, "event", JsonObject(event.data + ("reminders" to JsonArray(listOf(JsonPrimitive(10))))), event.id)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        paired({ tagged("calendar.display.rest") && alarms.peekNextScheduledAlarm() != null }) {
            val alarm = alarms.peekNextScheduledAlarm()!!
            compose.waitUntil(20_000) { System.currentTimeMillis() >= alarm.triggerAtTime }
            // Each pull plans the alarm anew, so the one to fire is the one planned now.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
            synced { !tagged("calendar.display.rest") }
        }
    }
}

@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayHardwareTest : PairedDisplay() {
    @Test
    fun d12TheClockPanelReportsNoHardwareServiceD13TheVolumeIsSetAndD16HelpOpens() {
        paired {
            openSettingsRow("Time zone")
            compose.onNodeWithText("Clock control requires factory provisioning.").assertExists()
            compose.onNodeWithTag("calendar.display.panel.done").performClick()
            compose.onNodeWithText("Sound").performClick()
            compose.onNodeWithContentDescription("Device speaker volume").performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
            assertEquals(30.0, CalendarDisplayHardware.get(context).volume().toDouble(), 7.0)
            compose.onNodeWithTag("calendar.display.panel.done").performClick()
            // D16: the help row opens the help page.
            openSettingsRow("Calendar help", group = "more")
            assertEquals("https://help.example/calendar/help/en", shadowOf(context).nextStartedActivity.dataString)
        }
    }
}

@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayTaskTickTest : PairedDisplay() {
    @Test
    fun d8ATaskTickedOnTheDisplayIsCompletedInTheCloud() {
        paired {
            val completed = tickTask()
            synced { completed() == JsonPrimitive(true) }
        }
    }
}

// A display that may not edit asks a parent to approve a tick instead; the request can be withdrawn.
@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayApprovalTest : PairedDisplay() {
    @Test
    fun d8WithoutEditRightsATickWaitsForApprovalAndIsCancelledFromTheStrip() {
        readOnly()
        paired {
            val completed = tickTask()
            compose.onNodeWithTag("calendar.display.tab.calendar").performClick()
            compose.onNodeWithText("Waiting for a parent's approval · tasks").assertExists()
            compose.onNodeWithText("Cancel").performClick()
            compose.waitUntil(5_000) { !shows("Waiting for a parent's approval") }
            assertEquals(null, completed())
        }
    }
}

// The family hub's "Add" opens its section's editor: the task editor, or the lists area's editor for a list or a meal.
@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayFamilyEditorTest : PairedDisplay() {
    @Test
    fun d7ATaskAListAndAMealAreAddedAndAListEditedFromTheDisplay() {
        paired {
            compose.onNodeWithTag("calendar.display.tab.family").performClick()
            compose.onNodeWithTag("calendar.display.family.tasks").performClick()
            compose.onNodeWithText("Add").performClick()
            // Tasks open the task editor, which saves through the display's own routes.
            compose.onNodeWithText("New task").assertExists()
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("Water the plants")
            compose.onAllNodesWithText("Save").onLast().performClick()
            synced { "Water the plants" in titles() && !shows("New task") }
            listOf("lists" to "Hardware store", "meals" to "Pancakes").forEach { (section, title) ->
                compose.onNodeWithTag("calendar.display.family.$section").performClick()
                compose.onNodeWithText("Add").performClick()
                compose.onNodeWithTag("collaboration-title").performTextInput(title)
                compose.onNodeWithTag("collaboration-save").performClick()
                // The editor closes once the display has pulled again.
                synced { title in titles() && !tagged("collaboration-save") }
            }
            compose.onNodeWithTag("calendar.display.family.lists").performClick()
            synced { shows("Hardware store") }
            compose.onNodeWithText("Hardware store").performClick()
            compose.onNodeWithTag("collaboration-title").performTextReplacement("Garden centre")
            compose.onNodeWithTag("collaboration-save").performClick()
            synced { "Garden centre" in titles() }
        }
    }
}

// On a display that may edit, a list item's tick and a meal planned from a recipe reach the cloud.
@RunWith(CalendarHostRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DisplayListTickTest : PairedDisplay() {
    @Test
    fun d8AListItemTickedAndAMealPlannedOnTheDisplayReachTheCloud() {
        val list = backend.state.seedRecord(account.householdId, "list", buildJsonObject { put("title", "Groceries") })
        val item = backend.state.seedRecord(account.householdId, "item", buildJsonObject { put("title", "Milk"); put("listId", list.id) })
        val recipe = backend.state.seedRecord(account.householdId, "recipe", buildJsonObject { put("title", "Lasagne") })
        fun cloud(id: String) = backend.state.records(account.householdId).single { it.id == id }.data
        paired {
            compose.onNodeWithTag("calendar.display.tab.family").performClick()
            compose.onNodeWithTag("calendar.display.family.lists").performClick()
            synced { shows("Milk") }
            compose.onNode(isToggleable()).performClick()
            synced { cloud(item.id)["completed"] == JsonPrimitive(true) }
            compose.onNodeWithTag("calendar.display.family.meals").performClick()
            compose.onNodeWithText("Plan Lasagne").performClick()
            synced { shows("Dinner · Lasagne") }
            val meal = backend.state.records(account.householdId).single { it.kind == "meal" }.data
            assertEquals(listOf(recipe.id, today.toString()), listOf(meal["recipeId"], meal["date"]).map { it!!.jsonPrimitive.content })
        }
    }
}
