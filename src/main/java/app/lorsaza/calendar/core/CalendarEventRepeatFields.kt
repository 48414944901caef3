/*
 * Renders the repeat-rule editor of an event form: a frequency choice followed by text fields
 * whose set depends on that frequency. Each edit calls updateRepeat with the shared draft,
 * category choices and classification flag, naming one rule key and a new JSON value or null. The
 * rule object supplies the shown values for interval, week start, ordinal weekday, count and
 * until. Weekdays, month days and months are instead shown from separate text states that the
 * caller passes in. Every field is enabled only when write is true and state.busy is false.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Keeps no state of its own: frequency and rule are read once per composition, and the
 * MutableState parameters belong to the caller, so every edit surfaces through them or through
 * draft.
 */
internal class CalendarEventRepeatFields(
    private val frequency: String,
    private val categoryChoices: List<CalendarCategoryAppearance>,
    private val rule: JsonObject,
    private val write: Boolean,
    private val state: CalendarState,
    private val draft: MutableState<JsonObject>,
    private val classificationChanged: MutableState<Boolean>,
    private val weekdays: MutableState<String>,
    private val monthDays: MutableState<String>,
    private val months: MutableState<String>,
    private val scope: MutableState<String>
) {
@Composable
    fun Content() {
        // The frequency choice is disabled while scope holds "one". Picking any frequency also
        // resets every frequency-specific key and text.
        repeatChoices(
            write,
            state,
            "Repeat",
            "frequency",
            listOf("none", "daily", "weekly", "monthly", "yearly"),
            frequency,
            { selected ->
                updateRepeat(draft, categoryChoices, classificationChanged, "frequency", JsonPrimitive(selected))
                // Weekdays get an empty array while the other specific keys get null, so switching
                // from weekly to monthly leaves no old weekday list in the draft.
                updateRepeat(draft, categoryChoices, classificationChanged, "weekdays", JsonArray(emptyList()))
                updateRepeat(draft, categoryChoices, classificationChanged, "monthDays", null)
                updateRepeat(draft, categoryChoices, classificationChanged, "ordinalWeekday", null)
                updateRepeat(draft, categoryChoices, classificationChanged, "months", null)
                // The text states are emptied as well, so the new frequency's fields never show
                // input typed for the previous one.
                weekdays.value = ""
                monthDays.value = ""
                months.value = ""
            },
            enabled = scope.value != "one"
        )
        if (frequency != "none") {
            // Shows "1" when the rule has no interval. Input that does not parse as an integer,
            // blank included, is sent as 0: "3" gives 3, "2a" gives 0.
            CalendarTextField(
                rule["interval"]?.jsonPrimitive?.content ?: "1",
                { updateRepeat(
                    draft,
                    categoryChoices,
                    classificationChanged,
                                        "interval",
                                        JsonPrimitive(it.toIntOrNull() ?: 0)
                                    ) },
                calendarText("Every (1–99)"),
                enabled = write && !state.busy
            )
            if (frequency == "weekly") {
                // Typing only changes weekdays.value; nothing in this file writes the weekday
                // string into draft.
                CalendarTextField(
                    weekdays.value,
                    { weekdays.value = it },
                    calendarText("Weekdays 1=Mon…7=Sun, comma separated"),
                    enabled = write && !state.busy
                )
                CalendarTextField(
                    rule["weekStart"]?.jsonPrimitive?.content ?: "1",
                    { updateRepeat(
                        draft,
                        categoryChoices,
                        classificationChanged,
                                        "weekStart",
                                        JsonPrimitive(it.toIntOrNull() ?: 0)
                                    ) },
                    calendarText("Week starts (1–7)"),
                    enabled = write && !state.busy
                )
            }
            // Month days and an ordinal weekday exclude each other; editing one clears the other.
            if (frequency in listOf("monthly", "yearly")) {
                CalendarTextField(
                    monthDays.value,
                    {
                        // Editing month days passes null for ordinalWeekday, which also hides the
                        // ordinal weekday field below once the rule no longer holds that object.
                        monthDays.value = it
                        updateRepeat(draft, categoryChoices, classificationChanged, "ordinalWeekday", null)
                    },
                    calendarText("Month days · e.g. 31 or -1 (last)"),
                    enabled = write && !state.busy
                )
                // Read once and used both for the shown ordinal and to keep the existing weekday
                // when the ordinal changes.
                val ordinal = rule["ordinalWeekday"]?.jsonObject
                CalendarTextField(
                    ordinal?.get("ordinal")?.jsonPrimitive?.content ?: "",
                    {
                        // Entering an ordinal empties the month-day text and passes null for the
                        // monthDays key.
                        monthDays.value = ""
                        updateRepeat(draft, categoryChoices, classificationChanged, "monthDays", null)
                        updateRepeat(
                            draft,
                            categoryChoices,
                            classificationChanged,
                            "ordinalWeekday",
                            if (it.isBlank()) null else buildJsonObject {
                                // With an existing {ordinal: 2, weekday: 3}, typing "-1" builds
                                // {ordinal: -1, weekday: 3}. Without an existing object the
                                // weekday starts at 1.
                                put("ordinal", it.toIntOrNull() ?: 0)
                                put("weekday", ordinal?.get("weekday") ?: JsonPrimitive(1))
                            }
                        )
                    },
                    calendarText("Or ordinal week (1–5, -1=last)"),
                    enabled = write && !state.busy
                )
                // Only shown once an ordinal object exists, because the edit below merges into
                // that object.
                if (ordinal != null) {
                    CalendarTextField(
                        ordinal["weekday"]?.jsonPrimitive?.content ?: "1",
                        {
                            // The map plus replaces only the weekday entry: {ordinal: 2, weekday:
                            // 3} with input "5" becomes {ordinal: 2, weekday: 5}. Unparsable input
                            // gives 0.
                            updateRepeat(draft, categoryChoices, classificationChanged, "ordinalWeekday", JsonObject(ordinal + ("weekday" to JsonPrimitive(it.toIntOrNull() ?: 0))))
                        },
                        calendarText("Ordinal weekday (1–7)"),
                        enabled = write && !state.busy
                    )
                }
            }
            if (frequency == "yearly") {
                // Like weekdays, the months text only updates months.value here.
                CalendarTextField(months.value, { months.value = it }, calendarText("Months (1–12, comma separated)"), enabled = write && !state.busy)
            }
            // An end count and an end date exclude each other; setting one clears the other.
            CalendarTextField(
                rule["count"]?.jsonPrimitive?.content ?: "",
                {
                    // Blank input passes null, "10" gives 10 and "ten" gives 0. Until is then
                    // passed as null either way.
                    updateRepeat(draft, categoryChoices, classificationChanged, "count", if (it.isBlank()) null else JsonPrimitive(it.toIntOrNull() ?: 0))
                    updateRepeat(draft, categoryChoices, classificationChanged, "until", null)
                },
                calendarText("End after valid occurrences"),
                enabled = write && !state.busy
            )
            CalendarTextField(
                rule["until"]?.jsonPrimitive?.content ?: "",
                {
                    // The date is passed as the raw typed string; no date parsing happens in this
                    // file.
                    updateRepeat(draft, categoryChoices, classificationChanged, "until", if (it.isBlank()) null else JsonPrimitive(it))
                    updateRepeat(draft, categoryChoices, classificationChanged, "count", null)
                },
                calendarText("Or through YYYY-MM-DD (inclusive)"),
                enabled = write && !state.busy
            )
        }
    }
}
