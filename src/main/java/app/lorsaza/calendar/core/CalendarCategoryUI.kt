/*
 * Provides two Compose surfaces for event categories: a dialog that changes the category of one
 * read-only calendar event, and a manager where household owners and admins edit category colour,
 * keywords, rule priority and enablement. Both read categories from the snapshot's records and
 * send writes through CalendarModel (classifyCalendarEvent and saveCalendarCategory). Each write
 * closes its dialog only from the completion callback the model invokes. Dialog visibility and
 * form fields are remembered local state, keyed so that switching to another event or household
 * resets them.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Shows a Category button that opens a picker; "Automatic" and every listed choice call
 * classifyCalendarEvent with the current scope and date, and only the model's callback closes the
 * dialog and fires onChanged.
 */
@Composable
fun CalendarReadonlyClassification(
    model: CalendarModel,
    snapshot: Snapshot,
    record: CalendarRecord,
    date: String,
    onChanged: () -> Unit = {}
) {
    // Keyed on record.id, so moving to another event starts with the dialog closed.
    var open by remember(record.id) { mutableStateOf(false) }
    // Reads repeat.frequency from the record's JSON; any missing level yields null, which counts
    // as non-repeating below.
    val repeat = record.data["repeat"]?.jsonObject?.get("frequency")?.jsonPrimitive?.content
    // A frequency of "none" is also treated as a single event.
    val repeating = repeat != null && repeat != "none"
    // Defaults to "one" for repeating events and "series" otherwise; the keys reset it when the
    // date, event or repeating status changes, and since single events never see the scope chips
    // they always send "series".
    var scope by remember(date, record.id, repeating) { mutableStateOf(if (repeating) "one" else "series") }
    // Locked while a local change to this event is still waiting in the outbox.
    val pending = model.replica?.outbox?.any { it.entityId == record.id } == true
    // Enabled only with no pending outbox entry for this event and either a non-viewer role or
    // canEditSharedDisplay; a viewer with canEditSharedDisplay false gets a disabled button.
    OutlinedButton(
        { open = true },
        enabled = !pending && (snapshot.household.role != "viewer" || model.canEditSharedDisplay)
    ) { Text(calendarText("Category")) }
    if (open) {
        CalendarAlertDialog(
            onDismissRequest = { open = false },
            title = { Text(calendarText("Category")) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(calendarText("This only changes the category in Lorsaza. The source event stays read only."))
                    // Scope chips appear only for repeating events; the selected chip value
                    // becomes the scope argument of both classify calls.
                    if (repeating) {
                        Column {
                            listOf(
                                "one" to "This event",
                                "following" to "This and following events",
                                "series" to "Entire series"
                            ).forEach { (v, l) ->
                                FilterChip(scope == v, { scope = v }, label = { Text(l) })
                            }
                        }
                    }
                    TextButton({
                        // Automatic classification passes "automatic" with a null category id.
                        model.classifyCalendarEvent(record, scope, date, "automatic", null) {
                            open = false
                            onChanged()
                        }
                    }) { Text(calendarText("Automatic")) }
                    val language = LocalCalendarPresentation.current.language
                    // Choices come from the snapshot records in the current language, and each row
                    // carries a test tag built from its id.
                    CalendarCategoryPolicy.choices(snapshot.records, language).forEach { c ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .testTag("calendar.category.choice.${c.id}")
                                .clickable {
                                    // Manual classification passes "manual" with the chosen
                                    // category id and the same scope and date.
                                    model.classifyCalendarEvent(
                                        record,
                                        scope,
                                        date,
                                        "manual",
                                        c.id
                                    ) {
                                        open = false
                                        onChanged()
                                    }
                                }
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Colour swatch resolved from the choice's colour string.
                            Box(Modifier.size(18.dp).background(calendarCategoryColor(c.color), CircleShape))
                            Text(c.title)
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton({ open = false }) { Text(calendarText("Close")) } }
        )
    }
}

/**
 * Lists categories as buttons; tapping one copies its values into the form state and sets editing,
 * "Add category" loads defaults under the id "new", and a non-null editing shows the editor dialog
 * whose Save calls saveCalendarCategory.
 */
@Composable
fun CalendarCategoryManager(model: CalendarModel, state: CalendarState) {
    // Without a snapshot nothing is rendered.
    val snapshot = state.snapshot ?: return
    // Null means the editor is closed; the key closes it when the household changes, while the
    // other fields are unkeyed and are overwritten whenever editing is set.
    var editing by remember(snapshot.household.id) { mutableStateOf<CalendarCategoryAppearance?>(null) }
    var title by remember { mutableStateOf("") }
    var color by remember { mutableStateOf("#265BFF") }
    var keywords by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf("100") }
    var enabled by remember { mutableStateOf(true) }
    // Requires being online, an owner or admin role, and a parentExpires timestamp later than the
    // current time in milliseconds; if parentExpires has passed, every button is disabled and the
    // unlock hint appears.
    val canManage = !state.offline &&
        (snapshot.household.role == "owner" || snapshot.household.role == "admin") &&
        model.parentExpires > System.currentTimeMillis()
    Text(calendarText("Manage categories"), style = MaterialTheme.typography.titleMedium)
    Text(
        calendarText("Custom keywords are matched before built-in rules."),
        color = CalendarDesign.muted
    )
    CalendarCategoryPolicy.choices(snapshot.records, LocalCalendarPresentation.current.language, true)
        .forEach { c ->
            TextButton({
                // Finds the stored record either by a direct id match or by "system:" plus its
                // systemKey; a record with no systemKey yields just "system:".
                val record = snapshot.records.firstOrNull {
                    it.kind == "category" && (it.id == c.id ||
                        "system:${it.data["systemKey"]?.jsonPrimitive?.contentOrNull.orEmpty()}" == c.id)
                }
                editing = c
                title = c.title
                color = c.color
                // Stored keywords are joined with ", " for editing; a missing record or keyword
                // array gives an empty field.
                keywords = record?.data?.get("keywords")?.jsonArray
                    ?.joinToString(", ") { it.jsonPrimitive.content }.orEmpty()
                // Priority comes from the policy rather than from the record and is edited as
                // text.
                priority = CalendarCategoryPolicy.priority(c.id, snapshot.records).toString()
                // "system:other" always loads as enabled; any other category is enabled unless its
                // record stores the boolean false, so a missing or non-boolean value counts as
                // enabled.
                enabled = c.id == "system:other" ||
                    record?.data?.get("enabled")?.jsonPrimitive?.booleanOrNull != false
            }, enabled = canManage) {
                Box(Modifier.size(14.dp).background(calendarCategoryColor(c.color), CircleShape))
                Spacer(Modifier.width(8.dp))
                Text(c.title)
            }
        }
    if (!canManage) {
        Text(
            calendarText("Unlock parent protection in Family first."),
            color = CalendarDesign.muted
        )
    }
    // Starts a blank draft under the placeholder id "new", which the save branch turns into a null
    // record id.
    TextButton({
        editing = CalendarCategoryAppearance(
            "new",
            "",
            "#265BFF",
            "#EDF0FF"
        )
        title = ""
        color = "#265BFF"
        keywords = ""
        priority = "100"
        enabled = true
    }, enabled = canManage) { Text(calendarText("Add category")) }
    editing?.let { c ->
        CalendarAlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(calendarText("Category")) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // System categories hide the title field and keep their existing title.
                    if (!c.id.startsWith("system:")) CalendarTextField(
                        title,
                        { title = it },
                        calendarText("Category")
                    )
                    CalendarTextField(
                        color,
                        { color = it },
                        calendarText("Category color")
                    )
                    CalendarTextField(
                        keywords,
                        { keywords = it },
                        calendarText("Keywords separated by commas")
                    )
                    // The priority stays free text; Save is disabled until it parses as an Int, so
                    // "10a" blocks saving.
                    CalendarTextField(
                        priority,
                        {
                            priority = it
                        },
                        calendarText("Rule priority"),
                        keyboardOptions = CalendarFieldKeyboard.number
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // For "system:other" the switch always shows on and cannot be toggled.
                        Switch(enabled || c.id == "system:other", { enabled = it }, enabled = c.id != "system:other")
                        Text(calendarText("Enabled"))
                    }
                    // The model's error is shown inside the dialog when it is non-blank.
                    state.error?.takeIf(String::isNotBlank)
                        ?.let { Text(calendarText(it), color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                CalendarProgressButton(
                    "save-calendar-category",
                    modifier = Modifier.testTag("calendar.category.editor.save"),
                    enabled = (title.isNotBlank() || c.id.startsWith("system:")) &&
                        priority.toIntOrNull() != null,
                    text = calendarText("Save")
                ) {
                    // System categories look up their backing record again and pass its id, or
                    // null if none exists, along with the system id, the unchanged title and the
                    // switch value.
                    if (c.id.startsWith("system:")) {
                        val record = snapshot.records.firstOrNull {
                            it.kind == "category" && "system:${it.data["systemKey"]?.jsonPrimitive?.contentOrNull.orEmpty()}" == c.id
                        }
                        model.saveCalendarCategory(
                            snapshot.household.id,
                            record?.id,
                            c.id,
                            c.title,
                            color,
                            parseCategoryKeywords(keywords),
                            priority.toInt(),
                            enabled
                        ) { editing = null }
                    } else {
                        // Custom categories pass null for a new draft and the existing id
                        // otherwise, generate a fresh "custom-" key from the current epoch
                        // milliseconds on every save, and send the switch value as enabled in
                        // this branch.
                        model.saveCalendarCategory(
                            snapshot.household.id,
                            if (c.id == "new") null else c.id,
                            "custom-${Instant.now().toEpochMilli()}",
                            title,
                            color,
                            parseCategoryKeywords(keywords),
                            priority.toInt(),
                            enabled
                        ) { editing = null }
                    }
                }
            },
            dismissButton = { TextButton({ editing = null }) { Text(calendarText("Cancel")) } }
        )
    }
}
