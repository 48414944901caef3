/*
 * Serves localized text from two JSON resources that are parsed on first use. text looks up a
 * message template by source string and language, then fills its placeholders. label and taskNote
 * first map codes to source strings, then pass them through text.
 */
package app.lorsaza.calendar.core

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object CalendarLocalization {
    /**
     * Volatile so that a locale set on one thread is seen by others; text reads it as its default.
     */
    @Volatile
    var currentLocale: String = Locale.getDefault().toLanguageTag()

    /**
     * Lazy parsing runs once; a missing resource throws on first access through the non-null
     * assertions.
     */
    private val messages by lazy {
        CalendarLocalization::class.java.classLoader!!
            .getResourceAsStream("calendar-messages.json")!!
            .bufferedReader()
            .use { Json.parseToJsonElement(it.readText()).jsonObject }
    }

    private val labels by lazy {
        CalendarLocalization::class.java.classLoader!!
            .getResourceAsStream("calendar-labels.json")!!
            .bufferedReader()
            .use { Json.parseToJsonElement(it.readText()).jsonObject }
    }

    fun hasMessage(source: String): Boolean = messages.containsKey(source)
    fun hasLabel(domain: String, value: String): Boolean =
        (labels[domain] as? JsonObject)?.containsKey(value) == true

    /**
     * A missing domain or key returns value unchanged, without passing it through text.
     */
    fun label(domain: String, value: String): String =
        (labels[domain] as? JsonObject)?.get(value)?.jsonPrimitive?.content?.let(::text) ?: value

    fun taskNote(record: CalendarRecord): String {
        val stored = record.data["note"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val systemNote = (labels["taskSystemNote"] as? JsonObject)?.get(record.systemNoteCode.orEmpty())
            ?.jsonPrimitive?.content
        // Only a task occurrence whose stored note still equals its system note is translated; any
        // other note comes back as stored.
        return if (record.kind == "taskOccurrence" && systemNote != null && systemNote == stored) text(systemNote) else stored
    }

    fun text(source: String, args: List<Any> = emptyList(), locale: String = currentLocale): String {
        // A missing message or language uses source itself as the template. With template "{0} of
        // {1}" and args [3], the result is "3 of ", with 3 formatted for the locale.
        val template = (messages[source] as? JsonObject)
            ?.get(CalendarPresentationPolicy.language(locale))
            ?.jsonPrimitive
            ?.content
            ?: source
        // Replaces each {n} with the n-th argument; numbers are formatted for the locale.
        return Regex("\\{(\\d+)\\}").replace(template) { match ->
            when (val value = args.getOrNull(match.groupValues[1].toInt())) {
                is Number -> CalendarPresentationPolicy.number(value.toDouble(), locale)
                else -> value?.toString().orEmpty()
            }
        }
    }
}
