/*
 * Renders the external-calendar section of a Compose column: OAuth buttons for Google and Outlook,
 * chips for picking an iCloud or Yahoo feed provider, parent controls, and any pending
 * authorization. Provider buttons need the matching capability from the integration list, unlocked
 * parent controls and a non-busy state. They start the model's integration flow and open any URL
 * it passes back in a view intent. While the model holds an integrationFlow, its status decides
 * whether setup can be finished, and finishing sends an attempt id fixed per flow id.
 */
package app.lorsaza.calendar.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID

@Composable
internal fun ColumnScope.CalendarIntegrationsSection(
    data: IntegrationList?,
    model: CalendarModel,
    state: CalendarState,
    unlocked: Boolean,
    context: Context,
    feedNameState: MutableState<String>,
    feedProviderState: MutableState<String>,
) {
    // The chips name the feed card's link (its name and title).
    var feedName by feedNameState
    var selectedFeedProvider by feedProviderState
    // Held with remember rather than rememberSaveable, so the stored key and id reset when the
    // activity is recreated and the next finish gets a new id.
    var attempt by remember { mutableStateOf("" to "") }
    // Keeps the same attempt id while the key stays the same, so a repeated request is not applied twice.
    fun id(key: String): String {
        // For example, repeated taps with "finish:7" reuse one UUID, while "finish:8" replaces it
        // with a fresh one.
        if (attempt.first != key) attempt = key to UUID.randomUUID().toString()
        return attempt.second
    }
    Text(calendarText("External calendars"), style = MaterialTheme.typography.titleLarge)
    if (data?.capabilities?.sandbox == true) Text(calendarText("Local provider sandbox · Isolated test data. No real provider account is used."))
    // Any provider other than "google" is gated by the Outlook capability.
    listOf("google" to "Google", "outlook" to calendarText("Outlook, Hotmail, or Live")).forEach { (provider, label) ->
        val enabled = when (provider) {
            "google" -> data?.capabilities?.google == true
            else -> data?.capabilities?.outlook == true
        }
        OutlinedButton(
            enabled = unlocked && !state.busy && enabled,
            onClick = {
                model.startIntegration(provider, openUrl = { url: String ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                })
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
        ) { Text(label) }
    }
    listOf("iCloud", "Yahoo").forEach { provider ->
        FilterChip(
            selected = selectedFeedProvider == provider,
            onClick = {
                if (feedName.isBlank() || feedName == selectedFeedProvider) feedName = provider
                selectedFeedProvider = provider
            },
            label = { Text(provider) },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth()
        )
    }
    CalendarDeviceParentControls(model, state)
    // Shown when either provider is unavailable, and hidden while data is still null.
    if (data != null && !(data.capabilities.google && data.capabilities.outlook)) Text(calendarText("Unavailable providers need Calendar OAuth configuration."))
    model.integrationFlow?.let { flow ->
        Text(calendarText("Authorization · {0}", listOf(calendarDomainText("integrationFlowStatus", flow.status))))
        // An error message from the flow replaces the status hint.
        Text(
            flow.errorMessage?.let(::calendarErrorText) ?: calendarText(
                if (flow.status == "approved") "Access approved. Unlock parent controls and finish, then choose calendars to share."
                else "Return after allowing access, or dismiss and start again."
            )
        )
        // Only an "approved" flow can be finished.
        Button(
            enabled = unlocked && !state.busy && flow.status == "approved",
            onClick = { model.finishIntegration(id("finish:${flow.id}")) }
        ) { Text(calendarText("Finish connected account setup")) }
        TextButton(onClick = model::dismissIntegrationFlow) { Text(calendarText("Dismiss authorization")) }
    }
    Text(calendarText("Read Google and Outlook calendars, or subscribe to iCloud, Yahoo and school calendar links. Choose which calendars to share. Enable two-way sync for authorized Google and Outlook calendars. Calendar links remain read only. Family members are not external meeting attendees."))
}
