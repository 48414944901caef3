/*
 * Renders the family calendar-integrations area. Non-administrators see only a notice. Owners and
 * admins get a caption card, an actions card while parent verification is current, one card per
 * connection and a confirmation dialog for a connection being removed. The section composable holds
 * the transient UI state (OAuth result, pending authorization state, the removal, the feed link,
 * import preview id, request id) and passes it to the helper composables as values and states. The
 * calendar picker keeps its own selections and reports them through onSave, and the event review
 * lists the fields of an external event JSON object in a fixed order.
 */
package app.lorsaza.calendar.core

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID

@Composable
internal fun CalendarIntegrationsSection(model: CalendarModel, state: CalendarState) {
    // Nothing is drawn until the state carries a snapshot with a household.
    val household = state.snapshot?.household ?: return
    if (household.role !in listOf("owner", "admin")) {
        Text(calendarText("A family administrator can connect calendars. Shared sources display their sync status."))
        return
    }
    val presentation = LocalCalendarPresentation.current
    val context = LocalContext.current
    // Verification counts only while parentExpires lies in the future. It is read during
    // composition, so it changes only when something recomposes, not on a timer.
    val parentVerified = model.parentExpires > System.currentTimeMillis()
    val integrations = model.integrations
    // These remembers are keyed on household.id, so switching household resets them.
    // removing and idempotency have no key and survive a household change.
    var oauthState by remember(household.id) { mutableStateOf("") }
    var pendingAuthorizationState by remember(household.id) { mutableStateOf("") }
    val removing = remember { mutableStateOf<IntegrationConnection?>(null) }
    var importPreviewConnectionId by remember(household.id) { mutableStateOf("") }
    val idempotency = remember { mutableStateOf<Pair<String, String>?>(null) }
    val feedProvider = remember(household.id) { mutableStateOf("") }
    val feedName = remember(household.id) { mutableStateOf("") }
    val feedUrl = remember(household.id) { mutableStateOf("") }

    fun dateLabel(value: String): String = CalendarPresentationPolicy.civilDate(value, presentation.locale)

    // Reuses one request id per scope so repeated submissions of the same action share it.
    fun id(scope: String): String {
        // Only one scope is held at a time. Calling id("a") twice returns the same UUID, id("b")
        // then replaces it, and a later id("a") gets a fresh UUID.
        return id(idempotency, scope)
    }

    fun open(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    // Reruns when the household or the expiry changes. Without verification it clears the
    // authorization-related state and the pending removal, and skips loading integrations.
    LaunchedEffect(household.id, model.parentExpires) {
        if (!parentVerified) {
            oauthState = ""; pendingAuthorizationState = ""; removing.value = null
            return@LaunchedEffect
        }
        model.load { latest: CalendarState -> latest.integrations }
    }
    // Also keyed on importPreviewConnectionId, so a preview id set after verification lapses is
    // cleared again on the next run.
    LaunchedEffect(parentVerified, importPreviewConnectionId) {
        if (!parentVerified) {
            pendingAuthorizationState = ""
            importPreviewConnectionId = ""
        }
    }
    // Always shown: the provider buttons (they need verification), the parent controls and the
    // authorization in progress.
    IntegrationCard {
        CalendarIntegrationsSection(integrations, model, state, parentVerified, context, feedName, feedProvider)
    }
    // A refused request (a feed that can't be read, a stale version) says why here.
    state.error?.let { Text(calendarErrorText(it), color = MaterialTheme.colorScheme.error) }

    // The feed card is composed only while verified. The card above is always shown and receives
    // the verified flag instead.
    if (parentVerified) IntegrationCard {
        IntegrationCardContent(integrations, feedProvider, feedName, feedUrl, model, state, presentation, idempotency)
    }

    integrations?.connections?.forEach { connection ->
        key(connection.id, connection.version) {
            IntegrationCard(
                Modifier.testTag("calendar.integration.connection.${connection.id}"),
            ) {
                IntegrationCard(connection, parentVerified, state, model, context, household, presentation, idempotency, removing)
            }
        }
    }

    // "Remove connection" on a card asks here; removing sends DELETE with the card's version.
    // Dismissal outside the buttons is ignored while a request is busy, so the dialog cannot
    // vanish mid-request.
    removing.value?.let { connection ->
        CalendarAlertDialog(onDismissRequest = {
            if (!state.busy) removing.value = null
        },
            confirmButton = {
                TextButton(enabled = !state.busy, onClick = {
                    model.integrationCommand(connection.id, "", "DELETE", buildJsonObject {
                        put("requestId", id("remove:${connection.id}:${connection.version}"))
                        put("expectedVersion", connection.version)
                    })
                    removing.value = null
                }) { Text(calendarText("Remove connection")) }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text(calendarText("Cancel")) } },
            title = { Text(connection.name) },
            text = { Text(calendarText("Its events leave the family calendar.")) },
        )
    }
}

@Composable
internal fun IntegrationCalendarPicker(
    connection: IntegrationConnection,
    busy: Boolean,
    onSave: (List<String>, String, List<String>) -> Unit,
) {
    // These remembers have no keys, so the initial selections are taken once and are not
    // re-derived if the connection's calendars change while this stays composed.
    var selected by remember {
        mutableStateOf(connection.calendars.filter { it.selected }.map { it.id }.toSet())
    }
    // Visibility starts from the first selected calendar, or "household" when none is selected.
    var visibility by remember { mutableStateOf(connection.calendars.firstOrNull { it.selected }?.visibility ?: "household") }
    var writable by remember {
        // Write access starts as every calendar not marked readOnly, including unselected ones.
        // Save filters those out.
        mutableStateOf(connection.calendars.filter { !it.readOnly }.map { it.id }.toSet())
    }
    if (connection.calendars.any { it.watchError != null }) {
        Text(calendarText("Live notifications are unavailable for a source. Scheduled sync continues."))
    }
    Text(calendarText("Calendars shared with this family"))
    connection.calendars.forEach { calendar ->
        Row {
            val isSelected = calendar.id in selected
            // An unavailable calendar stays enabled only while it is selected, so it can be
            // deselected but never added.
            val enabled = !busy && (calendar.available || calendar.selected)
            Checkbox(
                checked = isSelected,
                modifier = Modifier.testTag("calendar.integration.source.${calendar.id}"),
                enabled = enabled,
                onCheckedChange = { checked ->
                    selected = if (checked) selected + calendar.id else selected - calendar.id
                },
            )
            Text("${calendar.name}${if (calendar.available) "" else " · ${calendarText("Unavailable")}"}")
        }
    }
    // Two-way rows appear only on a writable connection, and only for calendars that can be
    // written and are currently selected.
    if (!connection.readOnly) {
        connection.calendars.filter { it.canWrite && it.id in selected }.forEach { calendar ->
            Row {
                val isEditable = calendar.id in writable
                Checkbox(
                    checked = isEditable,
                    enabled = !busy,
                    onCheckedChange = { checked ->
                        writable = if (checked) writable + calendar.id else writable - calendar.id
                    },
                )
                Text(calendarText("Allow family edits to {0} (two-way sync)", listOf(calendar.name)))
            }
        }
    }
    Row {
        listOf(
            "household" to calendarText("Whole family"),
            "adults" to calendarText("Adults only"),
        ).forEach { (value, label) ->
            FilterChip(selected = visibility == value, enabled = !busy, onClick = { visibility = value },
                label = { Text(label) })
        }
    }
    // Writable ids are intersected with the selection. For example, selected {a} and writable {a,
    // b} sends ["a"] as writable, so a deselected calendar never stays editable.
    Button(
        enabled = !busy,
        onClick = { onSave(selected.toList(), visibility, writable.filter { it in selected }) },
    ) { OutlinedButtonLabel("Save") }
}

@Composable
private fun IntegrationCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Every card spans the full width and spaces its children 10dp apart.
    Card(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

@Composable
internal fun ExternalEventReview(event: JsonObject) {
    val presentation = LocalCalendarPresentation.current
    // Fields render in this fixed order. "repeat" is always shown, even when the event lacks it.
    listOf("title", "start", "end", "timeZone", "allDay", "repeat", "excludedDates", "description")
        .filter { it in event || it == "repeat" }
        .forEach { key ->
            val value = event[key]
            val rendered = if (key == "repeat") {
                // A missing repeat object, a missing frequency or a frequency of "none" all render
                // as "Does not repeat".
                if (((value as? JsonObject)?.get("frequency")?.jsonPrimitive?.contentOrNull ?: "none") == "none")
                    calendarText("Does not repeat") else CalendarFieldText.value(key, value, null, presentation.twelve)
            } else CalendarFieldText.value(key, value, null, presentation.twelve)
            Text("${CalendarFieldText.name(key)} · $rendered")
        }
}
