/*
 * Draws the editor form for a calendar task or task template as one scrolling Compose column. Each
 * edit goes straight into shared state that the caller owns. Task fields live in the JSON `draft`,
 * while points, template name and the repeat interval, count and end date are kept as raw strings
 * in separate MutableStates. Only `taskEditorPayload`, `taskEditorSavedDraft` and `keepTaskDraft`
 * merge those strings back into one payload, for the rotation preview, a parent hand-off or a kept
 * draft. Every flag (`changed`, `write`, `rotating`, `turns`, `parent` and so on) is worked out by
 * the caller, so this class keeps no state of its own.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.util.UUID

/**
 * Holds no logic beyond layout and small JSON edits. The MutableState parameters belong to the
 * caller, and the plain values are fixed for one instance, so a change to `rotating` or `turns`
 * only appears when the caller builds this content again.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class CalendarTaskEditorContent(
    private val changed: Boolean,
    private val current: CalendarRecord?,
    private val template: Boolean,
    private val write: Boolean,
    private val snapshot: Snapshot,
    private val rotating: Boolean,
    private val turns: Int,
    private val rotationLocked: Boolean,
    private val parent: Boolean,
    private val model: CalendarModel,
    private val kind: String,
    private val saved: CalendarDraft?,
    private val onParent: () -> Unit,
    private val record: CalendarRecord?,
    private val state: CalendarState,
    private val onDismiss: () -> Unit,
    private val base: MutableState<CalendarRecord?>,
    private val draft: MutableState<JsonObject>,
    private val templateName: MutableState<String>,
    private val points: MutableState<String>,
    private val interval: MutableState<String>,
    private val count: MutableState<String>,
    private val until: MutableState<String>,
    private val turnMenu: MutableState<Boolean>,
    private val savedTurns: Int,
    private val id: String,
    private val newID: String,
    private val error: MutableState<String>,
    private val deleting: MutableState<Boolean>,
) {

  /**
   * Builds the form from top to bottom on each recomposition. Values such as the repeat frequency,
   * the member list and the steps are read again from `draft.value` every time, so they always
   * match the latest edit.
   */
  @Composable
  operator fun invoke() {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .verticalScroll(state = rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      // Appears only when the caller reports that the stored record changed while this editor was
      // open.
      if (changed) {
        Text(
          text = app.lorsaza.calendar.core.calendarText("Changed elsewhere. Your entered fields are saved."),
          color = MaterialTheme.colorScheme.error
        )
        TextButton(
          onClick = fun() {
            // Reload every field from the latest stored version of the record.
            if (current != null) {
              base.value = current
              // A template record keeps its task fields under "definition". This line assumes that
              // key holds a JSON object, while a plain task uses the record data as it is.
              val data = if (template) (current.data["definition"] as JsonElement).jsonObject else current.data
              draft.value = data
              // A template's name is read from the record's top-level data, not from the
              // definition the other fields come from.
              templateName.value = app.lorsaza.calendar.core.taskText(current.data, "name")
              points.value = app.lorsaza.calendar.core.taskText(data, "points", "0")
              // If there is no repeat object, an empty one is used so the defaults below apply.
              // For example, the interval falls back to "1".
              val repeat = data["repeat"]?.jsonObject ?: buildJsonObject {}
              interval.value = app.lorsaza.calendar.core.taskText(repeat, "interval", "1")
              count.value = app.lorsaza.calendar.core.taskText(repeat, "count")
              until.value = app.lorsaza.calendar.core.taskText(repeat, "until")
            }
          },
          content = { Text(text = app.lorsaza.calendar.core.calendarText("Restore")) }
        )
      }
      // The name field exists only in template mode, and only then does `templateName` reach the
      // payload.
      if (template) {
        app.lorsaza.calendar.core.CalendarTextField(
          value = templateName.value,
          onValueChange = fun(value: String) {
            templateName.value = value
          },
          label = app.lorsaza.calendar.core.calendarText("Template name"),
          modifier = Modifier.fillMaxWidth(),
          enabled = write
        )
      }
      // The title is written into the draft as typed, with no trimming or validation here.
      app.lorsaza.calendar.core.CalendarTextField(
        value = app.lorsaza.calendar.core.taskText(draft.value, "title"),
        onValueChange = fun(value: String) {
          app.lorsaza.calendar.core.setTaskField(draft, "title", JsonPrimitive(value))
        },
        label = app.lorsaza.calendar.core.calendarText("Title"),
        modifier = Modifier.fillMaxWidth(),
        enabled = write
      )
      // The due date is kept as the literal typed text. The label shows the expected YYYY-MM-DD
      // form, but nothing here checks it.
      app.lorsaza.calendar.core.CalendarTextField(
        value = app.lorsaza.calendar.core.taskText(draft.value, "due"),
        onValueChange = fun(value: String) {
          app.lorsaza.calendar.core.setTaskField(draft, "due", JsonPrimitive(value))
        },
        label = app.lorsaza.calendar.core.calendarText("Due \u00b7 YYYY-MM-DD"),
        modifier = Modifier.fillMaxWidth(),
        enabled = write,
        keyboardOptions = app.lorsaza.calendar.core.CalendarFieldKeyboard.literal
      )
      Text(text = app.lorsaza.calendar.core.calendarText("Repeat"))
      FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
      ) {
        // The repeat choices write into `draft` and may reset the interval, count and end fields,
        // so the frequency is read after them.
        app.lorsaza.calendar.core.CalendarTaskRepeatOptions(write = write, draft = draft, interval = interval, count = count, until = until)
      }
      // A missing "repeat" object or "frequency" counts as "none", and that hides every recurrence
      // field below.
      val repeat = draft.value["repeat"]?.jsonObject ?: buildJsonObject {}
      val frequency = app.lorsaza.calendar.core.taskText(repeat, "frequency", "none")
      if (frequency != "none") {
        app.lorsaza.calendar.core.CalendarTextField(
          value = interval.value,
          onValueChange = fun(value: String) {
            // The interval stays a string until the payload is built, so a blank or non-numeric
            // value is accepted here.
            interval.value = value
          },
          label = app.lorsaza.calendar.core.calendarText("Repeat every"),
          modifier = Modifier.fillMaxWidth(),
          enabled = write,
          keyboardOptions = app.lorsaza.calendar.core.CalendarFieldKeyboard.number
        )
        // The presentation's first day of the week sets the order of the weekday choices.
        val firstDay = LocalCalendarPresentation.current.firstDay
        if (frequency == "weekly") {
          FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
          ) {
            app.lorsaza.calendar.core.CalendarTaskWeekdays(firstDay = firstDay, write = write, draft = draft)
          }
        }
        // An occurrence count and an end date exclude each other.
        app.lorsaza.calendar.core.CalendarTextField(
          value = count.value,
          onValueChange = fun(value: String) {
            // Typing "3" here empties the end date. Erasing the count back to blank leaves the end
            // date untouched, so both can end up blank.
            count.value = value
            if (value.isNotBlank()) {
              until.value = ""
            }
          },
          label = app.lorsaza.calendar.core.calendarText("End after occurrences \u00b7 optional"),
          modifier = Modifier.fillMaxWidth(),
          enabled = write,
          keyboardOptions = app.lorsaza.calendar.core.CalendarFieldKeyboard.number
        )
        app.lorsaza.calendar.core.CalendarTextField(
          value = until.value,
          onValueChange = fun(value: String) {
            until.value = value
            // This mirrors the count field: any non-blank date clears the count.
            if (value.isNotBlank()) {
              count.value = ""
            }
          },
          label = app.lorsaza.calendar.core.calendarText("End on date \u00b7 optional"),
          modifier = Modifier.fillMaxWidth(),
          enabled = write
        )
        // Rules built on month days, months or an ordinal weekday cannot be edited in this form.
        // Their keys stay in the draft's repeat object, and the user only sees a notice.
        if (draft.value["repeat"]?.jsonObject?.keys?.any { key ->
            key in listOf("monthDays", "months", "ordinalWeekday")
          } == true) {
          Text(
            text = app.lorsaza.calendar.core.calendarText("This schedule keeps its existing advanced recurrence rule."),
            style = MaterialTheme.typography.bodySmall
          )
        }
      }
      Text(text = app.lorsaza.calendar.core.calendarText("Assign members \u00b7 selection order is the rotation order"))
      // The order of `memberIds` in the draft is the rotation order. Both the checkboxes and the
      // ordered list below are built from this one list.
      val members = app.lorsaza.calendar.core.taskStrings(draft.value, "memberIds")
      snapshot.members.forEach { member ->
        Row(
          modifier = Modifier,
          verticalAlignment = Alignment.CenterVertically
        ) {
          val checked = members.contains(member.id)
          Checkbox(
            checked = checked,
            onCheckedChange = fun(selected: Boolean) {
              // Selecting appends, so a new member rotates last. For example, [a, b] plus c gives
              // [a, b, c]. Deselecting removes that id and keeps the order of the others.
              val next = if (selected) members + member.id else members - member.id
              app.lorsaza.calendar.core.setTaskField(draft, "memberIds", JsonArray(next.map(fun(it: String): JsonElement {
                return JsonPrimitive(it)
              })))
            },
            enabled = write
          )
          Text(text = member.name)
        }
      }
      // This loop runs over the selected ids rather than the household. Ids no longer in the
      // snapshot are still listed, so they can be seen and removed.
      members.forEachIndexed { index, memberID ->
        Row(
          modifier = Modifier,
          verticalAlignment = Alignment.CenterVertically
        ) {
          val member = snapshot.members.firstOrNull { it.id == memberID }
          // An id that has no matching member in the snapshot shows this placeholder instead of a
          // name.
          val name = member?.name ?: app.lorsaza.calendar.core.calendarText("Unavailable member")
          Text(
            text = "${index + 1}. " + name,
            modifier = Modifier.weight(1.0f)
          )
          // Moves the member one place up in the rotation order.
          TextButton(
            onClick = fun() {
              // Swaps this entry with the one before it. For example, [a, b, c] at index 2 becomes
              // [a, c, b]. The button is disabled at index 0, so `index - 1` is never negative.
              val updated = members.toMutableList()
              updated[index - 1] = memberID
              updated[index] = members[index - 1]
              app.lorsaza.calendar.core.setTaskField(draft, "memberIds", JsonArray(updated.map(fun(it: String): JsonElement {
                return JsonPrimitive(it)
              })))
            },
            enabled = write && index > 0,
            content = { Text(text = "\u2191") }
          )
          // A member who has left the household has no checkbox above, so this button is the only
          // way to drop that id from the rotation.
          if (snapshot.members.none { it.id == memberID }) {
            TextButton(
              onClick = fun() {
                app.lorsaza.calendar.core.setTaskField(draft, "memberIds", JsonArray((members - memberID).map(fun(it: String): JsonElement {
                  return JsonPrimitive(it)
                })))
              },
              enabled = write,
              content = { Text(text = app.lorsaza.calendar.core.calendarText("Remove")) }
            )
          }
        }
      }
      Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The switch can be turned on only for a repeating task. When rotation is already on, it
        // stays enabled so it can still be turned off after the frequency changes to "none".
        Switch(
          checked = rotating,
          onCheckedChange = fun(value: Boolean) {
            app.lorsaza.calendar.core.setTaskRotating(draft, value)
          },
          enabled = write && (frequency != "none" || rotating)
        )
        Text(text = app.lorsaza.calendar.core.calendarText("Rotate between assigned members"))
      }
      if (rotating) {
        val label = app.lorsaza.calendar.core.calendarText("Occurrences per rotation turn")
        // The turns count is formatted for the current locale. The same text is used as the button
        // label and as its accessibility state.
        val value = app.lorsaza.calendar.core.CalendarPresentationPolicy.number(turns, LocalCalendarPresentation.current.locale)
        Text(text = label)
        Box(
          modifier = Modifier
        ) {
          OutlinedButton(
            onClick = fun() {
              turnMenu.value = true
            },
            modifier = Modifier.semantics {
              contentDescription = label
              stateDescription = value
            },
            enabled = write,
            content = { Text(text = value) }
          )
          app.lorsaza.calendar.core.CalendarDropdownMenu(
            expanded = turnMenu.value,
            onDismissRequest = fun() {
              turnMenu.value = false
            }
          ) {
            // The menu options receive the lock flag and the saved turn count. They write the
            // choice into `draft` and close the menu through `turnMenu`.
            app.lorsaza.calendar.core.CalendarTaskTurnOptions(
              rotationLocked = rotationLocked,
              savedTurns = savedTurns,
              turns = turns,
              draft = draft,
              turnMenu = turnMenu
            )
          }
        }
        // The notice appears only while rotation is on and the turn choices are locked.
        if (rotationLocked) {
          Text(
            text = app.lorsaza.calendar.core.calendarText("Consecutive rotation turns require Calendar Plus."),
            style = MaterialTheme.typography.bodySmall
          )
        }
      }
      // A payload that cannot be built yet simply shows no preview.
      val assignments = if (rotating) {
        // The preview is built from the current draft and string fields on every recomposition,
        // through the same payload builder used for saving.
        runCatching(fun(): List<Pair<String, String>> {
          val payload = app.lorsaza.calendar.core.taskEditorPayload(rotating, turns, template, draft, interval, count, until, points, templateName, true)
          return if (template)
            // A template payload wraps the task in "definition", so the preview reads from inside
            // it.
            app.lorsaza.calendar.core.CalendarTaskPolicy.rotationPreview((payload["definition"] as JsonElement).jsonObject, snapshot.members)
          else
            app.lorsaza.calendar.core.CalendarTaskPolicy.rotationPreview(payload, snapshot.members)
        }).getOrElse { emptyList() }
      } else {
        emptyList()
      }
      if (assignments.isNotEmpty()) {
        Text(
          text = app.lorsaza.calendar.core.calendarText("Rotation preview"),
          style = MaterialTheme.typography.titleMedium
        )
        Text(
          text = app.lorsaza.calendar.core.calendarText("Up to three assignments in the first 90 days"),
          style = MaterialTheme.typography.bodySmall
        )
        // Each pair holds a date string and a member id. Pairs whose member is not in the snapshot
        // are left out rather than shown with a placeholder.
        assignments.forEach { item ->
          val date = item.first
          val member = item.second
          val profile = snapshot.members.firstOrNull { it.id == member }
          if (profile != null) {
            // Merging descendants lets assistive services read the date and the name as one item.
            Column(
              modifier = Modifier.semantics(mergeDescendants = true, properties = {})
            ) {
              Text(
                text = app.lorsaza.calendar.core.taskDate(date),
                style = MaterialTheme.typography.bodySmall
              )
              Text(text = profile.name)
            }
          }
        }
      }
      Text(text = app.lorsaza.calendar.core.calendarText("Steps \u00b7 complete all before finishing"))
      // Steps are taken from the draft through `CalendarTaskPolicy.steps`. The position of each
      // step is its identity for the edit and remove actions below.
      app.lorsaza.calendar.core.CalendarTaskPolicy.steps(draft.value).forEachIndexed { index, step ->
        Row(
          modifier = Modifier,
          verticalAlignment = Alignment.CenterVertically
        ) {
          val title = app.lorsaza.calendar.core.taskText(step, "title")
          app.lorsaza.calendar.core.CalendarTextField(
            value = title,
            onValueChange = fun(changed: String) {
              // The step list is read again from `draft.value` when the edit happens, not from the
              // copy captured at composition. Only "title" is overwritten at the matching
              // position, so "id" and "done" are kept.
              val updated = app.lorsaza.calendar.core.CalendarTaskPolicy.steps(draft.value).mapIndexed(fun(
                offset: Int,
                item: JsonObject
              ): JsonObject {
                return if (offset == index)
                  JsonObject(item + mapOf("title" to JsonPrimitive(changed)))
                else
                  item
              })
              app.lorsaza.calendar.core.setTaskField(draft, "steps", JsonArray(updated))
            },
            label = app.lorsaza.calendar.core.calendarText("Step {0}", listOf(index + 1)),
            containerModifier = Modifier.weight(1.0f),
            enabled = write
          )
          TextButton(
            onClick = fun() {
              // A step is removed by position, so every later step moves up one index.
              val remaining = app.lorsaza.calendar.core.CalendarTaskPolicy.steps(draft.value).filterIndexed(fun(
                offset: Int,
                _: JsonObject
              ): Boolean {
                return offset != index
              })
              app.lorsaza.calendar.core.setTaskField(draft, "steps", JsonArray(remaining))
            },
            enabled = write,
            content = { Text(text = app.lorsaza.calendar.core.calendarText("Remove step")) }
          )
        }
      }
      // New steps are allowed only while the draft has fewer than 30.
      TextButton(
        onClick = fun() {
          // Each new step gets a random UUID as its id, a blank title and done set to false.
          val step = buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("title", "")
            put("done", false)
          }
          val updated = app.lorsaza.calendar.core.CalendarTaskPolicy.steps(draft.value) + step
          app.lorsaza.calendar.core.setTaskField(draft, "steps", JsonArray(updated))
        },
        enabled = (write && app.lorsaza.calendar.core.CalendarTaskPolicy.steps(draft.value).size < 30),
        content = { Text(text = app.lorsaza.calendar.core.calendarText("Add step")) }
      )
      Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // A missing or unknown "overduePolicy" counts as "carry". Only the exact value "skip"
        // turns the switch on, and toggling always writes one of the two values.
        val skipped = app.lorsaza.calendar.core.taskText(draft.value, "overduePolicy", "carry") == "skip"
        Switch(
          checked = skipped,
          onCheckedChange = fun(value: Boolean) {
            app.lorsaza.calendar.core.setTaskField(draft, "overduePolicy", JsonPrimitive(if (value) "skip" else "carry"))
          },
          enabled = write
        )
        Text(text = app.lorsaza.calendar.core.calendarText("Automatically skip untouched overdue tasks"))
      }
      // Points stay editable as text, but only for a parent who also has write access.
      app.lorsaza.calendar.core.CalendarTextField(
        value = points.value,
        onValueChange = fun(value: String) {
          points.value = value
        },
        label = app.lorsaza.calendar.core.calendarText("Stars per assigned member"),
        modifier = Modifier.fillMaxWidth(),
        enabled = write && parent,
        keyboardOptions = app.lorsaza.calendar.core.CalendarFieldKeyboard.number
      )
      Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Like points, the review requirement can be changed only when both `write` and `parent`
        // are true.
        Switch(
          checked = app.lorsaza.calendar.core.CalendarTaskPolicy.flag(draft.value, "requiresApproval"),
          onCheckedChange = fun(value: Boolean) {
            app.lorsaza.calendar.core.setTaskField(draft, "requiresApproval", JsonPrimitive(value))
          },
          enabled = write && parent
        )
        Text(text = app.lorsaza.calendar.core.calendarText("Require parent review"))
      }
      // A non-parent gets this button instead. It stores the assembled draft under the household
      // id through the model, then calls `onParent`.
      if (!parent) {
        TextButton(
          onClick = fun() {
            model.saveDraft(
              snapshot.household.id,
              app.lorsaza.calendar.core.taskEditorSavedDraft(id, kind, saved, newID, base, rotating, turns, template, draft, interval, count, until, points, templateName)
            )
            onParent()
          },
          content = { Text(text = app.lorsaza.calendar.core.calendarText("Save")) }
        )
      }
      // This note appears only when an existing record is being edited, not for a new one.
      if (record != null) {
        Text(
          text = app.lorsaza.calendar.core.calendarText("Edits affect untouched future tasks. Started and closed tasks keep their original instructions.")
        )
      }
      // Two separate errors can show at once: the local `error` state and the model state's
      // `error`.
      if (error.value.isNotBlank()) {
        Text(
          text = app.lorsaza.calendar.core.calendarText(error.value),
          color = MaterialTheme.colorScheme.error
        )
      }
      state.error?.let(fun(value: String) {
        Text(
          text = app.lorsaza.calendar.core.calendarText(value),
          color = MaterialTheme.colorScheme.error
        )
      })
      TextButton(
        onClick = fun() {
          // `keepTaskDraft` receives every piece of editor state, because the draft and the string
          // fields are combined only there.
          app.lorsaza.calendar.core.keepTaskDraft(model, snapshot, onDismiss, id, kind, saved, newID, base, rotating, turns, template, draft, interval, count, until, points, templateName)
        },
        content = { Text(text = app.lorsaza.calendar.core.calendarText("Save draft")) }
      )
      // Delete is offered only for an existing record with write access. The click only sets
      // `deleting` to true; no deletion happens in this class.
      if (record != null && write) {
        TextButton(
          onClick = fun() {
            deleting.value = true
          },
          content = { Text(text = app.lorsaza.calendar.core.calendarText(if (template) "Delete template" else "Delete")) }
        )
      }
    }
  }
}

// Repeat frequency chips. Choosing "none" drops the interval, count and end date typed so far.
@Composable
internal fun CalendarTaskRepeatOptions(
  write: Boolean,
  draft: MutableState<JsonObject>,
  interval: MutableState<String>,
  count: MutableState<String>,
  until: MutableState<String>,
) {
  val current = taskText(draft.value["repeat"]?.jsonObject ?: buildJsonObject {}, "frequency", "none")
  listOf("none", "daily", "weekly", "monthly", "yearly").forEach { frequency ->
    FilterChip(
      selected = current == frequency,
      onClick = {
        editorRule(draft, "frequency", JsonPrimitive(frequency))
        if (frequency == "none") {
          interval.value = "1"
          count.value = ""
          until.value = ""
        }
      },
      label = { Text(calendarDomainText("frequency", frequency)) },
      enabled = write,
    )
  }
}

// Weekday chips of a weekly rule, starting at the presentation's first day (0 is Sunday). The rule
// keeps ISO day numbers, Monday 1 to Sunday 7.
@Composable
internal fun CalendarTaskWeekdays(firstDay: Int, write: Boolean, draft: MutableState<JsonObject>) {
  val locale = java.util.Locale.forLanguageTag(LocalCalendarPresentation.current.locale)
  val chosen = CalendarTaskPolicy.strings(draft.value["repeat"]?.jsonObject ?: buildJsonObject {}, "weekdays").mapNotNull { it.toIntOrNull() }
  (0..6).map { (firstDay + it) % 7 }.map { if (it == 0) 7 else it }.forEach { day ->
    FilterChip(
      selected = day in chosen,
      onClick = {
        val next = if (day in chosen) chosen - day else (chosen + day).sorted()
        editorRule(draft, "weekdays", JsonArray(next.map { JsonPrimitive(it) }))
      },
      label = { Text(java.time.DayOfWeek.of(day).getDisplayName(java.time.format.TextStyle.SHORT, locale)) },
      enabled = write,
    )
  }
}

// Occurrences per rotation turn, 1 to CalendarTaskPolicy.maxRotationTurns. While locked only one
// turn and the saved count may be chosen.
@Composable
internal fun CalendarTaskTurnOptions(
  rotationLocked: Boolean,
  savedTurns: Int,
  turns: Int,
  draft: MutableState<JsonObject>,
  turnMenu: MutableState<Boolean>,
) {
  val locale = LocalCalendarPresentation.current.locale
  (1..CalendarTaskPolicy.maxRotationTurns).forEach { count ->
    DropdownMenuItem(
      text = { Text(CalendarPresentationPolicy.number(count, locale) + if (count == turns) " ✓" else "") },
      onClick = {
        setTaskField(draft, "rotationTurns", JsonPrimitive(count))
        turnMenu.value = false
      },
      enabled = !rotationLocked || count == 1 || count == savedTurns,
    )
  }
}
