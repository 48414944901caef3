/*
 * Renders a quick event editor whose fields all live in MutableState objects passed in by the
 * caller, so every edit here writes straight into state the caller also holds. On every
 * recomposition the current fields are turned into a preview event record, and the category
 * resolver uses that record to label the category button. Date pickers hand their choice to
 * chooseQuickEventDateField along with editedDateFields, while the time buttons get only
 * pickingTime and a field key. Saving builds a draft, sets its payload and a record of the edited
 * date fields, stores it through the model and passes the same draft to advanced.
 */
package app.lorsaza.calendar.core

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The class keeps no state of its own and is invoked as a composable lambda; every value comes in
 * through the constructor.
 */
internal class CalendarQuickEventEditorContent(
    private val eventId: String,
    private val snapshot: Snapshot,
    private val categoryOptions: List<CalendarCategoryAppearance>,
    private val model: CalendarModel,
    private val advanced: (CalendarDraft) -> Unit,
    private val title: MutableState<String>,
    private val from: MutableState<String>,
    private val through: MutableState<String>,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val allDay: MutableState<Boolean>,
    private val calendar: MutableState<String>,
    private val members: MutableState<List<String>>,
    private val categoryChoice: MutableState<String?>,
    private val categoryMenu: MutableState<Boolean>,
    private val editedDateFields: MutableState<Set<String>>,
    private val context: Context,
    private val pickingTime: MutableState<String?>,
    private val draftId: String,
    private val requestId: String,
    private val error: MutableState<String>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The column scrolls because the time rows and the chips, one per calendar and one per member,
    // can make the form taller than the screen.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // remember with no keys keeps the first lambda, which writes to the title state object
      // captured at first composition.
      CalendarTextField(
          value = title.value,
          onValueChange = remember { { title.value = it } },
          label = calendarText("Title"),
          modifier = Modifier.fillMaxWidth(),
      )
      // This record is rebuilt on every recomposition with syncSequence 0 and the current instant,
      // and it is never saved; it exists only to feed the category resolver. The trailing false
      // selects the same form that the save path uses as its fallback.
      val previewRecord =
          CalendarRecord(
              id = eventId,
              householdId = snapshot.household.id,
              kind = "event",
              data =
                  quickEventData(
                      snapshot,
                      categoryOptions,
                      title,
                      from,
                      through,
                      start,
                      end,
                      allDay,
                      calendar,
                      members,
                      categoryChoice,
                      false,
                  ),
              revision = 0,
              deleted = false,
              updatedAt = Instant.now().toString(),
          )
      // The result depends on the preview record, the value of from, the existing snapshot records
      // and the current language, so editing fields or the start date can change the button label.
      val appearance =
          CalendarCategoryPolicy.resolve(
              previewRecord,
              from.value,
              snapshot.records,
              LocalCalendarPresentation.current.language,
          )
      // The Box gives the dropdown the button as its anchor, aligned top-start.
      Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = remember { { categoryMenu.value = true } }) {
          CategoryButtonLabel(appearance)
        }
        // The menu items get the same categoryMenu state that the button sets to true and
        // dismissal sets to false.
        CalendarDropdownMenu(
            expanded = categoryMenu.value,
            onDismissRequest = remember { { categoryMenu.value = false } },
        ) {
          CategoryMenuItems(
              categoryOptions = categoryOptions,
              categoryChoice = categoryChoice,
              categoryMenu = categoryMenu,
          )
        }
      }
      // The remembered lambda reads allDay and start when it is called, so it stays current
      // without keys. All-day events store the bare date; timed events join the date with the
      // current start time, so date D with start "09:00" becomes "DT09:00".
      quickEventDateButton(
          context,
          calendarText("Start date"),
          from.value,
          remember {
            { next: LocalDate ->
              chooseQuickEventDateField(
                  allDay = allDay,
                  from = from,
                  start = start,
                  through = through,
                  end = end,
                  editedDateFields = editedDateFields,
                  field = "start",
                  value = if (allDay.value) next.toString() else "${next}T${start.value}",
              )
            }
          },
      )
      // Toggling only flips the flag; the date and time strings are not rewritten here, and only
      // the time buttons and the end label below change.
      Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = allDay.value, onCheckedChange = remember { { allDay.value = it } })
        Text(calendarText("All day"))
      }
      if (!allDay.value) {
        quickEventTimeButton(pickingTime, "start", calendarText("Start time"), start.value)
      }
      // For all-day events the end is stored one day after the picked "Last day", making it
      // exclusive: picking day N stores day N+1. Timed events join the picked date with the
      // current end time instead.
      quickEventDateButton(
          context,
          if (allDay.value) calendarText("Last day") else calendarText("End date"),
          through.value,
          remember {
            { next: LocalDate ->
              chooseQuickEventDateField(
                  allDay = allDay,
                  from = from,
                  start = start,
                  through = through,
                  end = end,
                  editedDateFields = editedDateFields,
                  field = "end",
                  value =
                      if (allDay.value) next.plusDays(1).toString()
                      else "${next}T${end.value}",
              )
            }
          },
      )
      // Time buttons appear only for timed events, and each one gets the shared pickingTime state
      // plus its own key.
      if (!allDay.value) {
        quickEventTimeButton(pickingTime, "end", calendarText("End time"), end.value)
      }
      Text(
          text = calendarText("Times follow {0}.", listOf(snapshot.household.timeZone)),
          color = CalendarDesign.muted,
          fontSize = 12.sp,
      )
      Text(calendarText("Calendar"))
      // If calendars is null, no chips are shown. Deleted and read-only calendars are filtered
      // out. A tap replaces the single selected id, and tapping the selected chip again leaves it
      // selected.
      snapshot.calendars
          ?.filter { !it.deleted && !it.readOnly }
          ?.forEach { source ->
            FilterChip(
                selected = calendar.value == source.id,
                onClick = remember(source) { { calendar.value = source.id } },
                label = { CalendarSourceChipLabel(source) },
            )
          }
      Text(calendarText("Members"))
      snapshot.members.forEach { member ->
        FilterChip(
            selected = member.id in members.value,
            onClick =
                remember(member) {
                  {
                    // The toggle removes the id if it is present and appends it otherwise, so no
                    // id is ever added twice: with [a], tapping b gives [a, b], and tapping a then
                    // gives [b].
                    members.value =
                        if (member.id in members.value) members.value - member.id
                        else members.value + member.id
                  }
                },
            label = { MemberChipLabel(member) },
        )
      }
      // The click lambda is recreated only when snapshot, categoryOptions, model or advanced
      // change; the field states are read when it is clicked, so their current values are used
      // without being keys.
      TextButton(
          onClick =
              remember(snapshot, categoryOptions, model, advanced) {
                {
                  // The payload of the draft built here is replaced in the copy below.
                  val draft =
                      quickEventDraft(
                          draftId,
                          requestId,
                          eventId,
                          snapshot,
                          categoryOptions,
                          title,
                          from,
                          through,
                          start,
                          end,
                          allDay,
                          calendar,
                          members,
                          categoryChoice,
                          editedDateFields,
                      )
                  // The default payload may fail to build; the non-default form is the fallback.
                  val payload =
                      runCatching {
                            // getOrDefault's argument is evaluated before the result is checked,
                            // so the false form is built on every save, and an exception it throws
                            // is not caught by runCatching.
                            quickEventData(
                                snapshot,
                                categoryOptions,
                                title,
                                from,
                                through,
                                start,
                                end,
                                allDay,
                                calendar,
                                members,
                                categoryChoice,
                            )
                          }
                          .getOrDefault(
                              quickEventData(
                                  snapshot,
                                  categoryOptions,
                                  title,
                                  from,
                                  through,
                                  start,
                                  end,
                                  allDay,
                                  calendar,
                                  members,
                                  categoryChoice,
                                  false,
                              )
                          )
                  // The editedDateFields set is stored as a JSON array in set iteration order, so
                  // {"start", "end"} becomes {"editedDateFields":["start","end"]}.
                  val edited =
                      draft.copy(
                          data = payload,
                          raw =
                              buildJsonObject {
                                put(
                                    "editedDateFields",
                                    JsonArray(editedDateFields.value.map { JsonPrimitive(it) }),
                                )
                              },
                      )
                  // advanced receives the same edited draft that was saved, but only through
                  // saveDraft's trailing lambda, so saveDraft decides when or whether it runs.
                  model.saveDraft(snapshot.household.id, edited) { advanced(edited) }
                }
              },
      ) {
        CalendarSaveLabel()
      }
      // Nothing in this editor writes error; the text shows whatever was set elsewhere, and only
      // when it is non-empty.
      if (error.value.isNotEmpty()) {
        Text(calendarErrorText(error.value), color = MaterialTheme.colorScheme.error)
      }
    }
  }
}
