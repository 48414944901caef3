/*
 * The phone's start: one activity holding the model. Signed out it shows the sign-in; signed in,
 * the home (agenda and shared lists) and a hub for each display of the household, from which the
 * calendar and the account settings open. System back returns from such a screen to home. The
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import app.lorsaza.calendar.core.CalendarAccountSection
import app.lorsaza.calendar.core.CalendarBrandTheme
import app.lorsaza.calendar.core.CalendarCollaborationEditor
import app.lorsaza.calendar.core.CalendarCollaborationWorkspace
import app.lorsaza.calendar.core.CalendarDesign
import app.lorsaza.calendar.core.CalendarModel
import app.lorsaza.calendar.core.CalendarPhoneDeviceHub
import app.lorsaza.calendar.core.CalendarPhoneHome
import app.lorsaza.calendar.core.CalendarPhoneWorkspace
import app.lorsaza.calendar.core.CalendarPresentationHost
import app.lorsaza.calendar.core.CalendarRecord
import app.lorsaza.calendar.core.CalendarSignIn
import kotlinx.serialization.json.JsonObject

class MainActivity : ComponentActivity() {
    // Built on this activity's application: AndroidViewModelFactory's shared instance keeps the
    // first application it was given, which a host that makes a new one (Robolectric) outlives.
    val model: CalendarModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) finishOAuth(intent)
        setContent { CalendarBrandTheme { CalendarPresentationHost(model) { MainActivityContent() } } }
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

    // "home", or the screen a hub tile or the home opened: "calendar", "settings", "lists" or
    // "meals". The other tiles (tasks, rewards, photos, history, connections, family) and the
    // home's new event and event taps open nothing yet. A list's tap opens the lists with it
    // selected; the home's "New list" and the workspace's edits open the collaboration editor.
    @Composable
    private fun MainActivityContent() {
        val state by model.state.collectAsState()
        var screen by rememberSaveable { mutableStateOf("home") }
        var listId by rememberSaveable { mutableStateOf("") }
        var editing by remember { mutableStateOf<Triple<String, CalendarRecord?, JsonObject?>?>(null) }
        val open: (String) -> Unit = { key -> if (key in listOf("calendar", "settings", "lists", "meals")) screen = key }
        BackHandler(enabled = state.user != null && screen != "home") { screen = "home" }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(CalendarDesign.phonePagePadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when {
                    state.user == null -> CalendarSignIn(model, state, ::label)
                    screen == "calendar" -> CalendarPhoneWorkspace(model, state, onSelectDate = {}, onEdit = { _, _ -> })
                    screen == "settings" -> CalendarAccountSection(model, state)
                    screen == "lists" || screen == "meals" ->
                        CalendarCollaborationWorkspace(model, state, screen, onEdit = { kind, record, data -> editing = Triple(kind, record, data) }, selectedListId = listId)
                    else -> {
                        CalendarPhoneHome(model, state, navigate = open, add = { kind -> if (kind == "list") editing = Triple("list", null, null) }, openEvent = { _, _ -> },
                            openList = { id -> listId = id; screen = "lists" })
                        val snapshot = state.snapshot
                        snapshot?.devices?.forEach { device ->
                            CalendarPhoneDeviceHub(device, snapshot, model.replica, device.lastSeenAt, state.offline, null, open)
                        }
                    }
                }
            }
            editing?.let { (kind, record, data) ->
                key(kind, record?.id) { CalendarCollaborationEditor(model, state, kind, record, null, data, onClosed = { editing = null }) }
            }
        }
    }
}
