/*
 * Turns raw English status strings, codes and titles into display text for the current locale
 * through CalendarLocalization. Known patterns are matched with regexes, their numbers or dates
 * are pulled out and localized separately, and the text is rebuilt from a translated template.
 * When no label exists, most helpers fall back to a generic message or return the input unchanged.
 * Bundled list presets are loaded once and localized again on each lookup.
 */
package app.lorsaza.calendar.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Loaded on first use; if loading templates throws, the list stays empty and calendarListPreset
 * returns null for every id.
 */
private val calendarBundledListPresets: List<JsonObject> by lazy {
    runCatching { CalendarCollaborationPolicy.templates() }.getOrDefault(emptyList())
}

fun calendarText(source: String, args: List<Any> = emptyList(), locale: String = CalendarLocalization.currentLocale): String = CalendarLocalization.text(source, args, locale)
fun calendarDomainText(domain: String, value: String) = CalendarLocalization.label(domain, value)

fun calendarHolidaySourceName(id: String, fallback: String): String =
    if (CalendarLocalization.hasLabel("holidaySourceName", id)) calendarDomainText("holidaySourceName", id) else fallback

/**
 * A specific mediaError label wins; otherwise the generic media message is used only when no
 * message exists and calendarErrorText returned the source unchanged.
 */
fun calendarMediaError(source: String): String {
    if (CalendarLocalization.hasLabel("mediaError", source)) return calendarDomainText("mediaError", source)
    val translated = calendarErrorText(source)
    if (!CalendarLocalization.hasMessage(source) && translated == source) return calendarText("Media needs attention. Refresh the library or retry when connected.")
    return translated
}

/**
 * A result equal to the code is treated as a missing label and replaced by the generic media
 * message.
 */
fun calendarMediaIssue(code: String): String {
    val translated = calendarDomainText("mediaError", code)
    return if (translated == code) calendarText("Media needs attention. Refresh the library or retry when connected.") else translated
}

/**
 * For example "Event 12: Missing start" splits into 12 and "Missing start"; the issue is
 * localized, or replaced by the generic import message, and rejoined as "Event {0}: {1}". The
 * number must start with 1 to 9 and has at most six digits, so toInt cannot overflow.
 */
fun calendarICSWarning(source: String): String {
    val prefixed = Regex("^Event ([1-9][0-9]{0,5}): ([\\s\\S]*)$").matchEntire(source)
    val issue = prefixed?.groupValues?.get(2) ?: source
    val localized = if (CalendarLocalization.hasLabel("icsIssue", issue)) calendarDomainText("icsIssue", issue)
    else calendarText("This event could not be imported. Review the source calendar.")
    return prefixed?.let { calendarText("Event {0}: {1}", listOf(it.groupValues[1].toInt(), localized)) } ?: localized
}

fun calendarTaskNote(record: CalendarRecord): String = CalendarLocalization.taskNote(record)

/**
 * Only an empty note falls back to the reason, which is translated for task, reward and refund
 * entries and shown raw for others.
 */
fun calendarLedgerNote(entry: RewardLedgerEntry): String =
    entry.note.ifEmpty { if (entry.sourceType in listOf("taskOccurrence", "reward", "refund")) calendarDomainText("ledgerReason", entry.reason) else entry.reason }

/**
 * Only the exact built-in adjustment title is translated; any other non-empty title is shown as
 * entered.
 */
fun calendarLedgerTitle(entry: RewardLedgerEntry): String = when {
    entry.sourceType == "adjustment" && entry.sourceTitle == "Star adjustment" -> calendarText("Star adjustment")
    entry.sourceTitle.isEmpty() -> calendarText("Earlier calendar activity")
    else -> entry.sourceTitle
}

/**
 * The local status helper wraps one of five fixed phrases in the cloud reminder template; an
 * unknown key gets the settings hint.
 */
fun calendarReminderStatusText(source: String): String {
    fun status(key: String) = calendarText("Cloud reminders · {0}", listOf(calendarText(when (key) {
        "unconfigured" -> "Not configured yet"
        "not connected" -> "Not connected"
        "ready" -> "Connected"
        "local only" -> "Local reminders only"
        else -> "Check notification settings"
    })))

    if (source == "Cloud reminders not connected") return status("not connected")
    if (source.startsWith("Cloud reminders · ")) return status(source.substringAfter("Cloud reminders · "))

    // For example "...scheduled: 64 (limit reached)" yields the count 64 plus the localized limit
    // hint appended after it.
    Regex("^Notifications allowed · Local reminders scheduled: ([0-9]+)(.*)$").matchEntire(source)?.let { match ->
        return calendarText("Notifications allowed · Local reminders scheduled: {0}", listOf(match.groupValues[1].toInt())) +
            (if (match.groupValues[2].contains("limit reached")) calendarText("iOS limit reached; reopen to extend coverage") else "")
    }
    // The detail after the colon is dropped and replaced with the settings hint.
    if (source.startsWith("Some reminders could not be scheduled: "))
        return calendarText("Some reminders could not be scheduled: {0}", listOf(calendarText("Check notification settings")))
    return calendarText(source)
}

fun calendarSyncIssue(code: String): String {
    val translated = calendarDomainText("syncIssue", code)
    return if (translated == code) calendarText("This change needs your review before it can sync.") else translated
}

fun calendarErrorText(source: String): String {
    // A field name is localized only when CalendarFieldText gives it a different name; otherwise
    // the whole string goes through plain translation.
    val fieldKey = source.takeIf { it.startsWith("Choose a value for ") }?.substringAfter("Choose a value for ")
    if (fieldKey != null && CalendarFieldText.name(fieldKey) != fieldKey) {
        return calendarText("Choose a value for {0}", listOf(CalendarFieldText.name(fieldKey)))
    }
    // Both dates are reformatted through the date field formatter before being inserted into the
    // template.
    Regex("^This Outlook source syncs (\\d{4}-\\d{2}-\\d{2}) through (\\d{4}-\\d{2}-\\d{2}) \\(exclusive\\)\\. Choose a date in this range or use a family calendar\\. Your draft is kept\\.$")
        .matchEntire(source)?.let { match ->
            return calendarText(
                "This Outlook source syncs {0} through {1} (exclusive). Choose a date in this range or use a family calendar. Your draft is kept.",
                listOf(CalendarFieldText.value("date", JsonPrimitive(match.groupValues[1]), null), CalendarFieldText.value("date", JsonPrimitive(match.groupValues[2]), null))
            )
        }
    return calendarText(source)
}

/**
 * For action "archive-list" and title "Archive list: Groceries", the template "Archive list: {0}"
 * is translated and "Groceries" is inserted untranslated.
 */
fun calendarBatchTitle(action: String, title: String): String {
    mapOf("template" to "Apply template: ", "shopping" to "Shopping ingredients: ", "archive-list" to "Archive list: ")[action]
        ?.takeIf { title.startsWith(it) }
        ?.let { colon -> return calendarText("$colon{0}", listOf(title.removePrefix(colon))) }
    if (action == "items" && title in listOf("Complete selected items", "Reopen selected items", "Remove selected items", "Clear completed items")) return calendarText(title)
    if (action == "reorder" && title in listOf("Reorder lists", "Reorder list items")) return calendarText(title)
    // Only batches with an empty action are checked for a meal-week copy, and both dates are
    // formatted as civil dates for the current locale.
    if (action == "") Regex("^Copy meal week: ([0-9]{4}-[0-9]{2}-[0-9]{2}) → ([0-9]{4}-[0-9]{2}-[0-9]{2})$")
        .matchEntire(title)?.let { match ->
            return calendarText("Copy meal week: {0} → {1}", match.groupValues.drop(1).map { CalendarPresentationPolicy.civilDate(it, CalendarLocalization.currentLocale) })
        }
    // Titles that match no known pattern are returned untranslated.
    return title
}

/**
 * Copies the preset and overrides title, category and every item's title, category and quantity
 * with localized text. A preset without "items" makes the non-null assertion throw.
 */
fun calendarListPreset(id: String): JsonObject? {
    val preset = calendarBundledListPresets.firstOrNull { it["id"]?.jsonPrimitive?.content == id } ?: return null
    val category = mapOf("shopping" to "Shopping", "travel" to "Travel", "school" to "School")[preset.text("category")] ?: preset.text("category")
    return JsonObject(preset + mapOf(
        "title" to JsonPrimitive(calendarText(preset.text("title"))),
        "category" to JsonPrimitive(calendarText(category)),
        "items" to JsonArray(preset["items"]!!.jsonArray.map { element ->
            val item = element.jsonObject
            val quantity = item.text("quantity")
            JsonObject(item + mapOf(
                "title" to JsonPrimitive(calendarText(item.text("title"))),
                "category" to JsonPrimitive(calendarText(item.text("category"))),
                "quantity" to JsonPrimitive(
                    if (Regex("^[0-9]+$").matches(quantity)) CalendarPresentationPolicy.number(quantity.toDouble(), CalendarLocalization.currentLocale)
                    else calendarText(quantity)
                )
            ))
        })
    ))
}

/**
 * A missing key yields "".
 */
private fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.content ?: ""
