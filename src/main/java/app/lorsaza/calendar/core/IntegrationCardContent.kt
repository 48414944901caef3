/*
 * Renders the card where a user names a calendar subscription link, previews it and then
 * subscribes to it read-only. The caller owns the three text states, and each edit to the name or
 * the link calls clearIntegrationPreview on the model. The subscribe button is shown only while
 * model.integrationPreview is non-null. Subscribing passes an idempotency key that id derives from
 * the attempt state and the link and name, and the success callback empties all three fields.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.serialization.json.JsonPrimitive

@Composable
internal fun ColumnScope.IntegrationCardContent(
    data: IntegrationList?,
    feedProvider: MutableState<String>,
    name: MutableState<String>,
    url: MutableState<String>,
    model: CalendarModel,
    state: CalendarState,
    presentation: CalendarPresentationPolicy.Resolved,
    attempt: MutableState<Pair<String, String>?>,
) {
    Text(
        if (feedProvider.value.isEmpty()) {
            // An empty provider gives the generic title; otherwise the provider text fills {0}.
            calendarText("Subscribe to a calendar link")
        } else {
            calendarText("Subscribe to {0}", listOf(feedProvider.value))
        },
        style = MaterialTheme.typography.titleMedium
    )
    Text(
        calendarText("Use a public HTTPS or webcal link. Anyone with this link may be able to read the calendar. Lorsaza keeps it private and checks for changes automatically.")
    )
    // A null list, null capabilities or a false sandbox flag all hide the sandbox link.
    if (data?.capabilities?.sandbox == true) {
        Text(calendarText("Sandbox calendar link: {0}", listOf("https://calendar-fixture.example/school.ics")))
    }
    // Names longer than 80 characters are cut to 80, and the link below is cut to 4096.
    CalendarTextField(
        value = name.value,
        onValueChange = {
            name.value = it.take(80)
            model.clearIntegrationPreview()
        },
        label = calendarText("Calendar name"),
        modifier = Modifier.fillMaxWidth()
    )
    // The link can grant read access to the calendar, so it is masked like a password.
    CalendarTextField(
        value = url.value,
        onValueChange = {
            url.value = it.take(4096)
            model.clearIntegrationPreview()
        },
        modifier = Modifier.fillMaxWidth(),
        label = calendarText("Calendar subscription link"),
        singleLine = true,
        keyboardOptions = CalendarFieldKeyboard.link,
        visualTransformation = PasswordVisualTransformation()
    )

    // Whitespace-only fields count as blank, so the button stays disabled for them and while the
    // model is busy.
    Button(
        onClick = { model.previewIntegrationFeed(url.value.trim()) },
        enabled = !state.busy && url.value.isNotBlank() && name.value.isNotBlank()
    ) { Text(calendarText("Preview safely")) }

    val preview = model.integrationPreview
    if (preview != null) {
        Text(
            if (preview.eventCount == 1L) {
                calendarText(
                    "1 occurrence · Read only · {0} – {1}",
                    listOf(
                        dateLabel(presentation, preview.windowFrom),
                        dateLabel(presentation, preview.windowThrough)
                    )
                )
            } else {
                calendarText(
                    "{0} occurrences · Read only · {1} – {2}",
                    listOf(
                        preview.eventCount,
                        dateLabel(presentation, preview.windowFrom),
                        dateLabel(presentation, preview.windowThrough)
                    )
                )
            }
        )
        preview.events.forEach {
            // Each start value is wrapped as a JSON primitive and formatted with the current
            // snapshot and the twelve-hour flag.
            Text("${CalendarFieldText.value("start", JsonPrimitive(it.start), state.snapshot, presentation.twelve)} · ${it.title}")
        }
        // The feed URL and name are sent trimmed, but the key text uses the untrimmed values, so
        // "a.ics " and "a.ics" produce different key strings for the same request.
        Button(
            onClick = {
                model.subscribeIntegrationFeed(
                    feedUrl = url.value.trim(),
                    name = name.value.trim(),
                    idempotencyKey = id(
                        attempt,
                        "feed:${url.value}:${name.value}"
                    )
                ) {
                    // These fields are cleared only through the success callback.
                    url.value = ""
                    name.value = ""
                    feedProvider.value = ""
                }
            },
            enabled = !state.busy
        ) { Text(calendarText("Subscribe read-only")) }
    }
}
