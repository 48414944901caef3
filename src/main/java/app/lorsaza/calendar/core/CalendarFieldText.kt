/*
 * Turns stored calendar field values, given as JSON elements, into display text, with the field
 * key choosing how each value is read. Ids are looked up in the optional snapshot's members,
 * calendars and records. Coded strings go through the domain text tables, ISO dates and times go
 * through the locale formatters, and arrays and objects are broken down by calling value again.
 * With no snapshot, every id shows as unavailable.
 */
package app.lorsaza.calendar.core

import java.time.LocalDate
import java.time.LocalTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object CalendarFieldText {
    fun name(key: String) = calendarDomainText("field", key)
    /**
     * Empty input of any kind (missing, JSON null or an empty string) reads "Not set". Id keys are
     * handled before the generic string branch, which would otherwise print the raw id.
     */
    fun value(key: String, value: JsonElement?, snapshot: Snapshot?, twelve: Boolean = false): String {
        val v = value ?: return calendarText("Not set")
        if (v is JsonNull || v == JsonPrimitive("")) return calendarText("Not set")
        // Each id is resolved on its own, so ["a","x"] with only member a known gives "name of a ·
        // Unavailable member".
        if (key == "memberIds" && v is JsonArray) return if (v.isEmpty()) calendarText("Unassigned") else v.joinToString(" · ") { id -> snapshot?.members?.firstOrNull { it.id == id.jsonPrimitive.contentOrNull }?.name ?: calendarText("Unavailable member") }
        if (key == "calendarId" && v is JsonPrimitive) return snapshot?.calendars?.firstOrNull { it.id == v.contentOrNull }?.name ?: calendarText("Unavailable calendar")
        // List and recipe ids both resolve to the matching record's data title.
        if (key in listOf("listId", "recipeId") && v is JsonPrimitive) return snapshot?.records?.firstOrNull { it.id == v.contentOrNull }?.data?.get("title")?.jsonPrimitive?.contentOrNull ?: calendarText("Unavailable item")
        if (v is JsonPrimitive && v.isString) {
            val code = v.content
            // Maps a field key to its domain text table; startFold and endFold share the fold
            // table.
            val kind = mapOf("frequency" to "frequency", "assignment" to "taskAssignment", "overduePolicy" to "taskOverdue", "visibility" to "visibility", "slot" to "mealSlot", "startFold" to "fold", "endFold" to "fold", "gapPolicy" to "gapPolicy")[key]
            if (kind != null) return calendarDomainText(kind, code)
            // ISO dates and date-times are shown in the current locale; values that fail to parse stay as they are.
            if (key in listOf("start", "end", "date", "due", "until") && code.matches(Regex("^\\d{4}-\\d{2}-\\d{2}(?:T\\d{2}:\\d{2}(?::\\d{2})?)?$"))) return runCatching { val date = LocalDate.parse(code.take(10)).toString(); val text = CalendarPresentationPolicy.civilDate(date, CalendarLocalization.currentLocale); if (code.length == 10) text else "$text · " + CalendarPresentationPolicy.clock(LocalTime.parse(code.substring(11)).hour, LocalTime.parse(code.substring(11)).minute, twelve, CalendarLocalization.currentLocale).let { clock -> if (LocalTime.parse(code.substring(11)).second == 0) clock else clock.replace(Regex("(\\d{1,2}:\\d{2})"), "$1:" + LocalTime.parse(code.substring(11)).second.toString().padStart(2, '0')) } }.getOrDefault(code)
            // Strings that match no coded key or date pattern are shown unchanged.
            return code
        }
        if (v is JsonPrimitive) {
            v.booleanOrNull?.let { return calendarText(if (it) "Yes" else "No") }
            // Booleans are tried before numbers. The decimals shown follow the literal's fraction
            // digits, capped at 3, so "2.50" keeps 2 and "1.23456" is cut to 3. A weekday of 1 to
            // 7 becomes Mon to Sun, and an ordinal of -1 becomes "Last".
            v.doubleOrNull?.let { n -> if (key == "ordinal" && n == -1.0) return calendarText("Last"); if (key == "weekday" && n == n.toInt().toDouble() && n.toInt() in 1..7) return calendarText(listOf("Mon","Tue","Wed","Thu","Fri","Sat","Sun")[n.toInt()-1]); return CalendarPresentationPolicy.number(n, CalendarLocalization.currentLocale, v.content.substringAfter('.', "").length.coerceAtMost(3)) }
            return v.content
        }
        // Reminder minutes of 0 read "At start". Plain arrays pass each item to value with a
        // per-item key, so weekdays [1,7] gives "Mon · Sun".
        if (v is JsonArray) return if (v.isEmpty()) calendarText(if (key == "reminders") "No reminders" else "None") else if (key == "reminders") v.joinToString(" · ") { (it as? JsonPrimitive)?.longOrNull?.let { minutes -> if (minutes == 0L) calendarText("At start") else calendarText("{0} min before", listOf(minutes)) } ?: it.toString() } else if (key == "steps") v.joinToString(" · ") { step -> if (step is JsonObject && step["title"] is JsonPrimitive) step["title"]!!.jsonPrimitive.content + " · " + calendarDomainText("taskStatus", if (step["completed"]?.jsonPrimitive?.booleanOrNull == true) "completed" else "open") else value("", step, snapshot, twelve) } else v.joinToString(" · ") { value(if (key == "weekdays") "weekday" else if (key == "excludedDates") "date" else "", it, snapshot, twelve) }
        // Only objects reach this point; each entry becomes "field name: value", formatted by
        // calling value again.
        return v.jsonObject.entries.joinToString(" · ") { (k, item) -> "${name(k)}: ${value(k, item, snapshot, twelve)}" }
    }
}
