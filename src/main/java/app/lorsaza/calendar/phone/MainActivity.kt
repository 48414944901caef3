/*
 * The phone's start: one activity holding the model. Signed out it shows the sign-in; signed in,
 * the home (agenda, shared lists and the account settings) and a hub for each display of the
 * household, from which the calendar opens. System back returns from such a screen to home. The
 * sign-in provider's redirect (lorsaza-calendar://auth?code=...) comes back to this activity and
 * finishes the OAuth sign-in.
 */
package app.lorsaza.calendar.phone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import kotlinx.serialization.json.JsonObject
import app.lorsaza.calendar.core.CalendarAccountSection
import app.lorsaza.calendar.core.CalendarMediaWorkspace
import app.lorsaza.calendar.core.CalendarMediaSentHistory
import app.lorsaza.calendar.core.CalendarBrandTheme
import app.lorsaza.calendar.core.CalendarCollaborationEditor
import app.lorsaza.calendar.core.CalendarCollaborationWorkspace
import app.lorsaza.calendar.core.CalendarCategoryManager
import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.CalendarDevicesUI
import app.lorsaza.calendar.core.CalendarFamilySection
import app.lorsaza.calendar.core.CalendarIntegrationsSection
import app.lorsaza.calendar.core.CalendarModel
import app.lorsaza.calendar.core.CalendarPhoneDeviceHub
import app.lorsaza.calendar.core.CalendarPhoneHome
import app.lorsaza.calendar.core.CalendarPhoneWorkspace
import app.lorsaza.calendar.core.CalendarPresentationHost
import app.lorsaza.calendar.core.CalendarRecord
import app.lorsaza.calendar.core.CalendarRewardsWorkspace
import app.lorsaza.calendar.core.CalendarState
import app.lorsaza.calendar.core.CalendarTaskEditor
import app.lorsaza.calendar.core.CalendarTasksWorkspace
import app.lorsaza.calendar.core.CalendarQuickEventEditor
import app.lorsaza.calendar.core.CalendarSyncPanel
import app.lorsaza.calendar.core.CalendarDraft
import app.lorsaza.calendar.core.CalendarEventEditor
import kotlinx.serialization.json.JsonPrimitive
import app.lorsaza.calendar.core.CalendarSignIn
import app.lorsaza.calendar.core.calendarText
import app.lorsaza.calendar.core.CalendarWeatherCard

class MainActivity : ComponentActivity() {
    // Built on this activity's application: AndroidViewModelFactory's shared instance keeps the
    // first application it was given, which a host that makes a new one (Robolectric) outlives.
    val model: CalendarModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) finishOAuth(intent)
        setContent { CalendarBrandTheme { CalendarPresentationHost(model) { MainActivityContent() } } }
    }

    // The household's changes from elsewhere come in live while the phone is on screen.
    override fun onStart() {
        super.onStart()
        model.watchForeground(true)
    }

    override fun onStop() {
        model.watchForeground(false)
        super.onStop()
    }

    // launchMode singleTop: the provider's redirect reaches the running activity here. It is used
    // once, so it doesn't replace the activity's intent.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        finishOAuth(intent)
    }

    // Only the redirect to CalendarModel.OAUTH_REDIRECT with a code finishes a sign-in.
    private fun finishOAuth(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme + "://" + uri.host != CalendarModel.OAUTH_REDIRECT) return
        uri.getQueryParameter("code")?.let(model::finishOAuth)
    }

    // Sign-in labels are the "cal_" string resources; a missing one shows its key.
    private fun label(key: String): String =
        resources.getIdentifier("cal_$key", "string", packageName).let { if (it == 0) key else getString(it) }

    // "home", or the screen a hub tile or the home opened: "calendar", "settings" (the account's), "family",
    // "devices" (the household's displays), "connections", "tasks", "rewards", "photos" (the media library), "history" (what the user sent), "lists" or "meals".
    // A hub's settings tile and Unpair open the displays, where removing one asks first. New event opens the quick editor over the screen;
    // an event tap, the quick editor's more options and a full draft open the event editor. The
    // home's saved changes resume a draft in the editor it came from. Tasks and rewards send a
    // parent to the family screen, where the family PIN unlocks parent access. A list's tap opens the lists with it
    // selected; the home's "New list" and the workspace's edits open the collaboration editor.
    @Composable
    private fun MainActivityContent() {
        val state by model.state.collectAsState()
        var screen by rememberSaveable { mutableStateOf("home") }
        var quickEvent by remember { mutableStateOf(false) }
        var quickDraft by remember { mutableStateOf<CalendarDraft?>(null) }
        var editing by remember { mutableStateOf<Triple<CalendarRecord?, String?, CalendarDraft?>?>(null) }
        val edit: (CalendarRecord, String?) -> Unit = { record, date -> editing = Triple(record, date, null) }
        val resume: (CalendarDraft) -> Unit = { draft ->
            if (draft.raw?.get("quick") == JsonPrimitive(true)) { quickDraft = draft; quickEvent = true } else editing = Triple(null, null, draft)
        }
        var listId by rememberSaveable { mutableStateOf("") }
        var collabEditing by remember { mutableStateOf<Triple<String, CalendarRecord?, JsonObject?>?>(null) }
        val open: (String) -> Unit = { key -> if (key in listOf("calendar", "settings", "family", "devices", "connections", "tasks", "rewards", "photos", "history", "lists", "meals")) screen = key }
        BackHandler(enabled = state.user != null && screen != "home") { screen = "home" }
        // The next user to sign in starts at the home.
        LaunchedEffect(state.user == null) { if (state.user == null) screen = "home" }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(CalendarDesign.phonePagePadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A refused action's error stands above every signed-in screen; connections and rewards show it in their own place.
                if (state.user != null && screen !in listOf("connections", "rewards")) state.error?.let { Text(it, color = CalendarDesign.warningText) }
                when {
                    state.user == null -> CalendarSignIn(model, state, ::label)
                    screen == "calendar" -> CalendarPhoneWorkspace(model, state, onSelectDate = {}, onEdit = edit)
                    screen == "settings" -> {
                        CalendarAccountSection(model, state)
                        CalendarCategoryManager(model, state)
                    }
                    screen == "family" -> CalendarFamilySection(model, state)
                    screen == "devices" -> CalendarDevicesUI(model, state) { screen = "family" }
                    screen == "connections" -> CalendarIntegrationsSection(model, state)
                    screen == "tasks" -> PhoneTasks(state) { screen = "family" }
                    screen == "rewards" -> CalendarRewardsWorkspace(model, state) { screen = "family" }
                    screen == "photos" -> CalendarMediaWorkspace(model, state)
                    screen == "history" -> CalendarMediaSentHistory(model, state)
                    screen == "lists" || screen == "meals" ->
                        CalendarCollaborationWorkspace(model, state, screen, onEdit = { kind, record, data -> collabEditing = Triple(kind, record, data) }, selectedListId = listId)
                    else -> {
                        CalendarSyncPanel(model, resume)
                        CalendarPhoneHome(model, state, navigate = open, add = { kind -> if (kind == "event") quickEvent = true else if (kind == "list") collabEditing = Triple("list", null, null) },
                            openEvent = edit, openList = { id -> listId = id; screen = "lists" })
                        val snapshot = state.snapshot
                        // Whether a display is online is the displays list's word; the home asks for it once it shows a hub.
                        LaunchedEffect(snapshot?.household?.id) { if (!snapshot?.devices.isNullOrEmpty()) model.loadDevices() }
                        snapshot?.devices?.forEach { device ->
                            CalendarPhoneDeviceHub(device, snapshot, model.replica, device.lastSeenAt, model.managedDevices?.devices.orEmpty().none { it.id == device.id && it.online }, { screen = "devices" }) { key -> open(if (key == "settings") "devices" else key) }
                        }
                        Row {
                            if (snapshot != null) TextButton({ screen = "devices" }) { Text(calendarText("Calendar displays")) }
                            TextButton({ screen = "settings" }) { Text(calendarText("Account and data")) }
                        }
                        if (snapshot?.household?.weatherPlace != null) CalendarWeatherCard(model, state) { screen = "devices" }
                    }
                }
            }
            collabEditing?.let { (kind, record, data) ->
                key(kind, record?.id) { CalendarCollaborationEditor(model, state, kind, record, null, data, onClosed = { collabEditing = null }) }
            }
            if (quickEvent && state.user != null) {
                CalendarQuickEventEditor(model, state, null, quickDraft, close = { quickEvent = false; quickDraft = null }) { draft ->
                    quickEvent = false
                    quickDraft = null
                    editing = Triple(null, null, draft)
                }
            }
            editing?.takeIf { state.user != null }?.let { (record, date, draft) ->
                CalendarEventEditor(model, state, record, date, draft) { editing = null }
            }
        }
    }

    // The tasks screen and the task editor it opens: a schedule, a template, or a task started from one.
    @Composable
    private fun PhoneTasks(state: CalendarState, onParent: () -> Unit) {
        var editor by remember { mutableStateOf<Triple<String, CalendarRecord?, JsonObject?>?>(null) }
        CalendarTasksWorkspace(model, state, onEdit = { kind, record, initial -> editor = Triple(kind, record, initial) }, onParent = onParent)
        editor?.let { (kind, record, initial) ->
            CalendarTaskEditor(model, state, kind, record, initial = initial, onParent = onParent) { editor = null }
        }
    }
}
