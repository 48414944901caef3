/*
 * Works out which category a calendar event belongs to and how it is shown: id, localized title,
 * color and a light background tint. Built-in categories come from a bundled JSON resource, and
 * the user's category records are merged over them. `resolve` builds or reuses a `Catalog` for the
 * exact `records` list instance and memoizes results inside it, so a list changed in place keeps
 * returning earlier answers. `project`, `metadataVersion` and `forClassificationScope` maintain
 * the per-occurrence classification entries that `resolve` later reads.
 */
package app.lorsaza.calendar.core

import java.text.Normalizer
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object CalendarCategoryPolicy {
    /**
     * Compiled word-boundary patterns keyed by normalized keyword; shared across threads and never
     * cleared.
     */
    private val patterns = ConcurrentHashMap<String, Regex>()
    /**
     * Read and parsed once, on first use; a missing resource fails with a NullPointerException
     * from the `!!`.
     */
    private val source by lazy {
        val text = CalendarCategoryPolicy::class.java.classLoader!!
            .getResourceAsStream("calendar.classification.json")!!
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        Json.parseToJsonElement(text).jsonObject
    }

    // Keyed by list identity; small, so it is simply reset when full.
    private val catalogs = IdentityHashMap<List<CalendarRecord>, Catalog>()

    /**
     * Maps the parsed array into a new list on every access, so `Catalog` keeps one snapshot
     * instead of reading this repeatedly.
     */
    private val systems: List<JsonObject>
        get() = source["categories"]!!.jsonArray.map { it.jsonObject }

    /**
     * NFKC folds compatibility forms such as full-width letters, and `Locale.ROOT` keeps
     * lowercasing independent of the device locale.
     */
    fun normalized(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFKC)
        .lowercase(Locale.ROOT)
        .trim()

    /**
     * A missing key or a JSON null gives an empty string; an object or array value throws from
     * `jsonPrimitive`.
     */
    fun string(obj: JsonObject, key: String): String = obj[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    // CJK keywords match as substrings, others only as whole words.
    private fun matches(text: String, keyword: String): Boolean {
        val k = normalized(keyword).trim()
        if (k.isBlank()) return false
        val value = normalized(text)
        // If any character of the keyword is Han, Hiragana or Katakana, a plain substring test is
        // used, because these scripts are written without spaces between words.
        if (k.any { Character.UnicodeScript.of(it.code) in setOf(Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA) }) return value.contains(k)
        val pattern = patterns.getOrPut(k) {
            // The lookarounds forbid a letter or digit on either side, so "gym" matches "gym, 6pm"
            // but not "gymnastics".
            Regex("(?<![\\p{L}\\p{N}])${Regex.escape(k)}(?![\\p{L}\\p{N}])")
        }
        return pattern.containsMatchIn(value)
    }

    // Built-in categories with the user's color, priority and enabled overrides applied.
    private fun effectiveSystems(records: List<CalendarRecord>) = systems.map { base ->
        val override = records.firstOrNull { it.kind == "category" && !it.deleted && it.data["systemKey"]?.jsonPrimitive?.contentOrNull == string(base, "key") } ?: return@map base
        val color = override.data["color"]?.jsonPrimitive?.contentOrNull
        buildJsonObject {
            base.forEach { (key, value) -> put(key, value) }
            // Only these three keys can be overridden; title, keywords and aliases always come
            // from the resource.
            override.data.forEach { (key, value) -> if (key == "color" || key == "priority" || key == "enabled") put(key, value) }
            // The tint is recomputed from the override color so the background follows the user's
            // color.
            if (color != null) put("background", blend(color))
        }
    }

    private fun system(item: JsonObject, locale: String, manual: Boolean = false): CalendarCategoryAppearance {
        val titles = item["title"]!!.jsonObject
        // Every `zh*` locale uses "zh-CN", and other locales use their language part, e.g. "fr-CA"
        // becomes "fr"; otherwise "en" is used, and it must exist.
        val title = titles[if (locale.startsWith("zh")) "zh-CN" else locale.substringBefore('-')]?.jsonPrimitive
            ?: titles["en"]!!.jsonPrimitive
        return CalendarCategoryAppearance(string(item, "id"), title.content, string(item, "color"), string(item, "background"), manual)
    }

    private fun custom(record: CalendarRecord, manual: Boolean = false): CalendarCategoryAppearance {
        val color = record.data["color"]?.jsonPrimitive?.contentOrNull
        return CalendarCategoryAppearance(record.id, record.data["title"]?.jsonPrimitive?.content.orEmpty(), color ?: "#265BFF", color?.let(::blend) ?: "#EDF0FF", manual)
    }

    // Light tint of the color: 12% of each channel mixed with white.
    private fun blend(hex: String): String = runCatching {
        // Expects six hex digits. Worked example: "#FF0000" gives red 255·0.12+255·0.88=255 (FF)
        // and green 0+224.4 rounded to 224 (E0), so "#FFE0E0". A parse failure yields the default
        // tint.
        val value = hex.removePrefix("#").toLong(16)
        val channels = listOf(16, 8, 0).joinToString("") { shift ->
            val channel = (value shr shift) and 0xFF
            val blended = (channel * 0.12 + 255 * 0.88).roundToInt()
            blended.toString(16).uppercase().padStart(2, '0')
        }
        "#$channels"
    }.getOrDefault("#EDF0FF")

    fun choices(records: List<CalendarRecord>, locale: String, includeDisabled: Boolean = false): List<CalendarCategoryAppearance> {
        // Built-ins come first, then user categories. Records that carry a `systemKey` are
        // overrides already merged here, so they are left out of the user list.
        val builtIn = effectiveSystems(records).filter { includeDisabled || it["enabled"]?.jsonPrimitive?.booleanOrNull != false }.map { system(it, locale) }
        val user = records.filter {
            it.kind == "category" && !it.deleted && (includeDisabled || it.data["enabled"]?.jsonPrimitive?.booleanOrNull != false) && it.data["systemKey"]?.jsonPrimitive?.contentOrNull == null
        }.map { custom(it) }
        return builtIn + user
    }

    fun priority(id: String, records: List<CalendarRecord>): Int {
        // Matches a record by its own id or by "system:" plus its `systemKey`. The record's
        // priority wins, then the built-in's priority, then 100.
        val override = records.firstOrNull { it.kind == "category" && !it.deleted && (it.id == id || "system:${it.data["systemKey"]?.jsonPrimitive?.contentOrNull}" == id) }
        override?.data?.get("priority")?.jsonPrimitive?.intOrNull?.let { return it }
        return systems.firstOrNull { string(it, "id") == id }?.get("priority")?.jsonPrimitive?.intOrNull ?: 100
    }

    fun forClassificationScope(record: CalendarRecord, scope: String): CalendarRecord = record.copy(
        eventInfo = record.eventInfo?.copy(classifications = record.eventInfo.classifications?.filter {
            // Scope "one" keeps every entry; "following" drops only "one" entries; any other scope
            // keeps only "series" entries.
            scope == "one" || it.scope == "series" || (scope == "following" && it.scope == "following")
        })
    )

    /**
     * Returns the version of the entry in the same slot as `body`, or 0 when there is none. Series
     * entries match on scope alone.
     */
    fun metadataVersion(record: CalendarRecord, body: JsonObject): Long = record.eventInfo?.classifications
        ?.firstOrNull { it.scope == body["scope"]?.jsonPrimitive?.content && (it.scope == "series" || it.recurrenceDate == body["recurrenceDate"]?.jsonPrimitive?.contentOrNull) }
        ?.version ?: 0L

    fun project(record: CalendarRecord, body: JsonObject): CalendarRecord {
        // Records without series info store mode and category directly in `data`; a missing "mode"
        // throws.
        val info = record.eventInfo ?: return record.copy(data = JsonObject(record.data + mapOf("categoryMode" to body["mode"]!!, "categoryId" to (body["categoryId"] ?: JsonNull))))
        val next = EventClassification(
            scope = body["scope"]!!.jsonPrimitive.content,
            recurrenceDate = body["recurrenceDate"]?.jsonPrimitive?.contentOrNull,
            mode = body["mode"]!!.jsonPrimitive.content,
            categoryId = body["categoryId"]?.jsonPrimitive?.contentOrNull,
            version = (body["expectedVersion"]?.jsonPrimitive?.longOrNull ?: 0L) + 1
        )
        // Each slot holds one entry: a single slot for "series", and one per `recurrenceDate` for
        // the other scopes. The new entry replaces the old one.
        val retained = info.classifications.orEmpty().filterNot { it.scope == next.scope && (next.scope == "series" || it.recurrenceDate == next.recurrenceDate) }
        return record.copy(eventInfo = info.copy(classifications = retained + next))
    }

    private fun cachedCatalog(records: List<CalendarRecord>) = synchronized(catalogs) {
        catalogs[records] ?: run {
            // Holds at most four lists; when full, all entries are dropped at once rather than
            // evicting one.
            if (catalogs.size >= 4) catalogs.clear()
            Catalog(records.filter { it.kind == "category" }, effectiveSystems(records)).also { catalogs[records] = it }
        }
    }

    fun resolve(record: CalendarRecord, occurrenceDate: String?, records: List<CalendarRecord>, locale: String): CalendarCategoryAppearance {
        val catalog = cachedCatalog(records)
        // The key includes the record's hash, so an edited copy with the same id misses the cache
        // instead of returning a stale result.
        val key = "${record.id}:${record.hashCode()}:$occurrenceDate:$locale"
        synchronized(catalog.results) {
            catalog.results[key]?.let { return it }
            return resolveUncached(record, occurrenceDate, catalog, locale).also {
                // Once the map holds more than 20,000 results it is emptied before the new one is
                // added.
                if (catalog.results.size > 20_000) catalog.results.clear()
                catalog.results[key] = it
            }
        }
    }

    // Order: per-occurrence classification, manual choice, legacy category name, keywords, then "other".
    private fun resolveUncached(record: CalendarRecord, occurrenceDate: String?, bundle: Catalog, locale: String): CalendarCategoryAppearance {
        val user = bundle.custom
        val systems = bundle.systems
        val data = record.data
        val classifications = record.eventInfo?.let { Json.encodeToJsonElement(EventSeriesInfo.serializer(), it).jsonObject["classifications"]?.jsonArray }.orEmpty().map { it.jsonObject }
        // With no occurrence date, the first ten characters of "start" are used and compared as
        // strings against `recurrenceDate`.
        val date = occurrenceDate ?: data["start"]?.jsonPrimitive?.content.orEmpty().take(10)
        // Precedence is an exact "one" entry for the date, then the latest "following" entry not
        // after the date, then "series". Example: "following" entries from days A and C, with the
        // occurrence on day B between them, select A.
        val selected = classifications.firstOrNull { string(it, "scope") == "one" && string(it, "recurrenceDate") == date }
            ?: classifications.filter { string(it, "scope") == "following" && string(it, "recurrenceDate") <= date }.maxByOrNull { string(it, "recurrenceDate") }
            ?: classifications.firstOrNull { string(it, "scope") == "series" }
        // An empty mode from the entry falls back to the record's own `categoryMode`, which may be
        // null.
        val mode = selected?.let { string(it, "mode") }.orEmpty().ifEmpty { data["categoryMode"]?.jsonPrimitive?.contentOrNull }
        val manualCategoryId = selected?.let { string(it, "categoryId") }.orEmpty().ifEmpty { data["categoryId"]?.jsonPrimitive?.contentOrNull }
        val category = data["category"]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (mode == "manual" && !manualCategoryId.isNullOrBlank()) {
            // A manual id is looked up among built-ins, then among the user's category records.
            systems.firstOrNull { string(it, "id") == manualCategoryId }?.let { return system(it, locale, manual = true) }
            user.firstOrNull { it.id == manualCategoryId }?.let { return catalogAppearance(systems, locale, it, manual = true) }
            // An unknown id is still shown as manual, using the color and title stored with the
            // entry, then the record's color and category, then the id itself.
            val color = selected?.let { string(it, "categoryColor") }.orEmpty().ifBlank { data["color"]?.jsonPrimitive?.contentOrNull ?: "#265BFF" }
            return CalendarCategoryAppearance(manualCategoryId, selected?.let { string(it, "categoryTitle") }.orEmpty().ifBlank { category.ifBlank { manualCategoryId } }, color, blend(color), true)
        }
        // Legacy category names apply only when no mode was set at all. A user title match comes
        // before built-in aliases or id, and with neither a "legacy:" appearance is returned.
        if (mode == null && category.isNotBlank()) {
            user.firstOrNull { normalized(it.data["title"]?.jsonPrimitive?.content.orEmpty()) == normalized(category) }?.let { return catalogAppearance(systems, locale, it, true) }
            systems.firstOrNull { system ->
                val aliases = system["aliases"]!!.jsonArray
                aliases.any { normalized(it.jsonPrimitive.content) == normalized(category) } || string(system, "id") == category
            }?.let { return system(it, locale, true) }
            val color = data["color"]?.jsonPrimitive?.contentOrNull ?: "#265BFF"
            return CalendarCategoryAppearance("legacy:$category", category, color, blend(color), true)
        }

        val title = data["title"]?.jsonPrimitive?.content.orEmpty()
        val description = data["description"]?.jsonPrimitive?.content.orEmpty()
        // Includes override records. Their sort priority falls back to the matching built-in's
        // priority, then 100, and ties are broken by id.
        val enabledUser = user.filter { !it.deleted && it.data["enabled"]?.jsonPrimitive?.booleanOrNull != false }
            .sortedWith(compareBy<CalendarRecord> { it.data["priority"]?.jsonPrimitive?.intOrNull ?: systems.firstOrNull { base -> string(base, "key") == it.data["systemKey"]?.jsonPrimitive?.contentOrNull }?.get("priority")?.jsonPrimitive?.intOrNull ?: 100 }.thenBy { it.id })
        // The title is tried against every user category before the description, and all user
        // keywords are tried before built-in keywords.
        for (text in listOf(title, description)) {
            enabledUser.firstOrNull { item -> item.data["keywords"]?.jsonArray?.any { matches(text, it.jsonPrimitive.content) } == true }?.let { return catalogAppearance(systems, locale, it) }
        }
        for (text in listOf(title, description)) {
            // Disabled built-ins are skipped. Every built-in must have a "priority" and
            // "keywords", or this throws.
            systems.filter { it["enabled"]?.jsonPrimitive?.booleanOrNull != false }
                .sortedWith(compareBy<JsonObject> { it["priority"]!!.jsonPrimitive.int }.thenBy { string(it, "id") })
                .firstOrNull { item -> item["keywords"]!!.jsonArray.any { matches(text, it.jsonPrimitive.content) } }
                ?.let { return system(it, locale) }
        }
        // Throws `NoSuchElementException` if the resource has no built-in keyed "other".
        return systems.first { string(it, "key") == "other" }.let { system(it, locale) }
    }

    private fun catalogAppearance(systems: List<JsonObject>, locale: String, record: CalendarRecord, manual: Boolean = false): CalendarCategoryAppearance {
        val key = record.data["systemKey"]?.jsonPrimitive?.contentOrNull
        // An override record resolves to its built-in's appearance; only a plain user category
        // uses its own record.
        if (key != null) systems.firstOrNull { string(it, "key") == key }?.let { return system(it, locale, manual) }
        return custom(record, manual)
    }

    /**
     * `results` is guarded by synchronizing on the map itself, as `resolve` does.
     */
    private data class Catalog(val custom: List<CalendarRecord>, val systems: List<JsonObject>, val results: MutableMap<String, CalendarCategoryAppearance> = HashMap())
}
