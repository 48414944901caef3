/*
 * Keeps a user-chosen ordering of item ids and applies it to lists. The order is stored as a
 * comma-separated string in SharedPreferences under one key. It is also held in Compose state, so
 * callers of arrange recompose when move changes it.
 */
package app.lorsaza.calendar.core

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CalendarDisplayOrder(private val preferences: SharedPreferences, private val preferenceKey: String) {
    private var preferred by mutableStateOf(preferences.getString(preferenceKey, "").orEmpty().split(',').filter(String::isNotEmpty))
    fun <T> arrange(items: List<T>, id: (T) -> String): List<T> {
        if (preferred.isEmpty()) return items
        val position = preferred.withIndex().associate { it.value to it.index }
        // Ids with a stored position sort by that position. Unknown ids get Int.MAX_VALUE and keep
        // their relative order after the known ones, because sortedBy is stable.
        return items.sortedBy { position[id(it)] ?: Int.MAX_VALUE }
    }
    fun move(ids: List<String>, id: String, anchor: String, after: Boolean) {
        if (id == anchor || id !in ids || anchor !in ids) return
        // Merging the stored order with the current ids gives every current id a position. For
        // example, preferred [b] with ids [a,b,c] becomes [b,a,c].
        val next = (preferred + ids).distinct().toMutableList()
        next.remove(id)
        // The anchor's index is looked up after id is removed. Moving c before b in [b,a,c] gives
        // [b,a], then inserts c at index 0, giving [c,b,a].
        next.add(next.indexOf(anchor) + if (after) 1 else 0, id)
        // Drop ids no longer present once the stored order grows large.
        preferred = if (next.size > 2000) next.filter(ids::contains) else next
        // apply queues the preference write without waiting for it to finish.
        preferences.edit().putString(preferenceKey, preferred.joinToString(",")).apply()
    }
}
