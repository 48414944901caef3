/*
 * Deduplicates strings and JSON primitives while decoded JSON objects are rebuilt, so repeated
 * keys and values share one instance. read installs a Pool in a thread-local for one decode, and
 * the compact overloads use it, returning their input unchanged when no read is running.
 */
package app.lorsaza.calendar.core

import android.util.ArrayMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object CalendarCompactJson {
    private val active = ThreadLocal<Pool>()

    // Runs decode with a fresh per-thread pool that deduplicates short strings and primitives,
    // restoring any outer pool afterwards.
    fun <T> read(decode: () -> T): T {
        // Keeping the outer pool lets nested read calls each get their own pool and then restore
        // it.
        val previous = active.get()
        active.set(Pool())
        return try {
            decode()
        } finally {
            if (previous == null) active.remove() else active.set(previous)
        }
    }

    fun compact(value: JsonObject): JsonObject {
        return active.get()?.objectValue(value) ?: value
    }

    fun compact(value: String): String {
        return active.get()?.string(value) ?: value
    }

    class Pool {
        /**
         * Access-ordered with a 1024-entry cap, so adding the 1025th distinct string evicts the
         * least recently used one.
         */
        private val strings = object : LinkedHashMap<String, String>(128, .75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
                return size > 1024
            }
        }
        private val primitives = object : LinkedHashMap<JsonPrimitive, JsonPrimitive>(128, .75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<JsonPrimitive, JsonPrimitive>): Boolean {
                return size > 1024
            }
        }

        fun string(value: String): String {
            // Strings over 128 characters skip the cache, so long values never take cache slots.
            if (value.length > 128) return value
            return strings.getOrPut(value) { value }
        }

        fun objectValue(value: JsonObject): JsonObject {
            val out = ArrayMap<String, JsonElement>(value.size)
            // Keys are interned and values are rebuilt recursively into a compact ArrayMap.
            value.forEach { (key, item) -> out[string(key)] = element(item) }
            return JsonObject(out)
        }

        private fun element(value: JsonElement): JsonElement {
            return when (value) {
                is JsonObject -> objectValue(value)
                is JsonArray -> JsonArray(value.map(::element))
                is JsonPrimitive -> {
                    if (value.content.length <= 128) primitives.getOrPut(value) { value } else value
                }
            }
        }
    }
}
