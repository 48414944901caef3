/*
 * Draws one calendar occurrence as a content card and routes the card's action into the shared
 * editor entry point. The class holds the display's inputs as constructor properties, but the
 * companion helpers read none of them. Instead, every record map, pending set and state holder
 * arrives as a parameter. Control runs from eventCard, which resolves the occurrence's record and
 * renders CalendarContentCard, into openEventEditor when the card calls its trailing lambda.
 * openEventEditor then calls edit with the kind fixed to "event". Because the helpers share state
 * only through the MutableState holders they are handed, callers must pass the same holders the
 * rest of the screen observes.
 */
package app.lorsaza.calendar.display

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.lorsaza.calendar.core.CalendarContentCard
import app.lorsaza.calendar.core.CalendarDraft
import app.lorsaza.calendar.core.CalendarModel
import app.lorsaza.calendar.core.CalendarPresentationPolicy
import app.lorsaza.calendar.core.CalendarRecord
import app.lorsaza.calendar.core.CalendarReferenceToolbarHost
import app.lorsaza.calendar.core.CalendarState
import app.lorsaza.calendar.core.DeviceConfiguration
import app.lorsaza.calendar.core.Occurrence
import app.lorsaza.calendar.core.Snapshot

import java.time.Instant
import java.time.LocalDate
import java.util.Locale

import kotlin.Pair
import kotlinx.serialization.json.JsonObject

// Stored inputs of the calendar display and the helpers that draw an event card and open its editor.
class CalendarDisplayScreen(
        private val today: LocalDate,
        private val locale: Locale,
        private val selectedTime: MutableState<DisplayTimeSelection>,
        private val editorKind: MutableState<String>,
        private val navigationMenu: MutableState<Boolean>,
        private val model: CalendarModel,
        private val tab: MutableState<String>,
        private val settingsGroup: MutableState<String>,
        private val calendarState: State<CalendarState>,
        private val context: Context,
        private val localized: Context,
        private val writable: Boolean,
        private val selectedTaskDay: LocalDate,
        private val taskInitial: MutableState<JsonObject>,
        private val editing: MutableState<CalendarRecord?>,
        private val eventKey: MutableState<String>,
        private val date: String,
        private val draft: MutableState<CalendarDraft?>,
        private val contentScroll: ScrollState,
        private val now: Instant,
        private val temperatureLabel: String,
        private val zone: String,
        private val twelve: Boolean,
        private val localeTag: String,
        private val toolbarHost: CalendarReferenceToolbarHost,
        private val searching: MutableState<Boolean>,
        private val calendarQuery: MutableState<String>,
        private val status: String,
        private val memberMenu: MutableState<Boolean>,
        private val snapshot: Snapshot,
        private val member: MutableState<String?>,
        private val viewMenu: MutableState<Boolean>,
        private val mode: MutableState<String>,
        private val layout: MutableState<String>,
        private val browsedDate: MutableState<String>,
        private val filtered: List<Occurrence>,
        private val calendarCategory: MutableState<String?>,
        private val source: MutableState<String?>,
        private val scope: String,
        private val range: Pair<LocalDate, LocalDate>,
        private val monthView: Boolean,
        private val selectedDate: LocalDate,
        private val presentation: CalendarPresentationPolicy.Resolved,
        private val records: Map<String, CalendarRecord>,
        private val taskDay: MutableState<String>,
        private val family: String,
        private val configuration: DeviceConfiguration,
        private val categoryMenu: MutableState<Boolean>,
        private val categories: List<String>,
        private val sourceMenu: MutableState<Boolean>,
        private val pending: Set<String>,
) {
    // These helpers sit in the companion, so they cannot reach the constructor properties above.
    // Any state they touch must be passed in explicitly, and that state can differ in nullability
    // from the matching fields, as selectedTime, taskInitial and settingsGroup do here.
    companion object {
        /**
         * The default of false for selected means callers that omit it get an unselected card.
         */
        @Composable
        private fun eventCard(
                records: Map<String, CalendarRecord>,
                snapshot: Snapshot,
                pending: Set<String>,
                selectedTime: MutableState<DisplayTimeSelection?>,
                taskInitial: MutableState<JsonObject?>,
                editorKind: MutableState<String>,
                editing: MutableState<CalendarRecord?>,
                tab: MutableState<String>,
                settingsGroup: MutableState<String?>,
                dateKey: String,
                day: LocalDate,
                draft: MutableState<CalendarDraft?>,
                occurrence: Occurrence,
                selectedDate: LocalDate,
                selected: Boolean = false,
        ) {
                // The record is looked up by the occurrence's seriesId. If the map has no entry,
                // the composable returns before emitting anything. For example, an occurrence with
                // seriesId "s1" and an empty records map draws no card and installs no editor
                // action.
                val record = records[occurrence.seriesId] ?: return
                // Pending membership is tested with the record's own id, not with the seriesId key
                // used for the lookup. The resulting flag goes to the card as its fifth argument.
                val contains = record.id in pending
                // All arguments are positional, so their order must match CalendarContentCard's
                // parameter list. The constant true in seventh place is passed on every call from
                // this helper.
                CalendarContentCard(
                        occurrence,
                        selectedDate,
                        snapshot,
                        record,
                        contains,
                        selected,
                        true,
                ) {
                        // The lambda captures this call's parameters. It therefore acts on the
                        // record, occurrence, dateKey and day of the composition that built it,
                        // and writes through the same state holders the caller passed.
                        openEventEditor(
                                record,
                                occurrence,
                                dateKey,
                                day,
                                selectedTime,
                                taskInitial,
                                editorKind,
                                editing,
                                settingsGroup,
                                tab,
                                draft,
                        )
                }
        }

        /**
         * This is a thin adapter that keeps eventCard's lambda short. It takes the whole
         * occurrence, but only its recurrenceDate is forwarded, so no other occurrence field
         * reaches edit from here.
         */
        private fun openEventEditor(
                record: CalendarRecord,
                occurrence: Occurrence,
                dateKey: String,
                day: LocalDate,
                selectedTime: MutableState<DisplayTimeSelection?>,
                taskInitial: MutableState<JsonObject?>,
                editorKind: MutableState<String>,
                editing: MutableState<CalendarRecord?>,
                settingsGroup: MutableState<String?>,
                tab: MutableState<String>,
                draft: MutableState<CalendarDraft?>,
        ) {
                // The arguments are positional and follow edit's parameter order: the date key and
                // day, then the state holders with settingsGroup before tab, and finally the fixed
                // kind "event", the record and the recurrence date.
                edit(
                        dateKey,
                        day,
                        selectedTime,
                        taskInitial,
                        editorKind,
                        editing,
                        settingsGroup,
                        tab,
                        draft,
                        "event",
                        record,
                        occurrence.recurrenceDate,
                )
        }

        /**
         * Opens the editor of kind on record: no time selection, task definition, draft or settings
         * group is left from an earlier editor. The occurrence's key, day and tab stay as they are.
         */
        private fun edit(
                dateKey: String,
                day: LocalDate,
                selectedTime: MutableState<DisplayTimeSelection?>,
                taskInitial: MutableState<JsonObject?>,
                editorKind: MutableState<String>,
                editing: MutableState<CalendarRecord?>,
                settingsGroup: MutableState<String?>,
                tab: MutableState<String>,
                draft: MutableState<CalendarDraft?>,
                kind: String,
                record: CalendarRecord?,
                recurrenceDate: String?,
        ) {
                selectedTime.value = null
                taskInitial.value = null
                draft.value = null
                settingsGroup.value = null
                editing.value = record
                editorKind.value = kind
        }
    }
}
