/*
 * Renders an editor for an album workspace: a title field, sort buttons, and a checklist of assets
 * with cover and reorder controls. The selected order comes from ids, and every change goes
 * through editWorkspace with the editing state, a key (title, assetIds or coverAssetId) and a new
 * JSON value. The title is read from raw, and any message in error is shown at the bottom.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import java.util.Collections

@Composable
fun CalendarMediaWorkspaceContent(
    raw: JsonObject,
    editing: MutableState<JsonObject>,
    ids: List<String>,
    assets: List<CalendarRecord>,
    error: MutableState<String?>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState())
    ) {
        // raw must hold a primitive title, because the non-null assertion throws when the key is
        // absent.
        CalendarTextField(
            value = raw["title"]!!.jsonPrimitive.content,
            onValueChange = { editWorkspace(editing, "title", JsonPrimitive(it)) },
            label = calendarText("Album name"),
        )
        // Each sort rebuilds assetIds from the selected assets only, so ids with no matching asset
        // are dropped. For ids [a, x, b] where only a and b exist, the result holds just a and b
        // in the chosen order. Any label other than the first two falls to the oldest-first
        // comparator.
        Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            listOf(
                "File name",
                "Newest first",
                "Oldest first",
            ).forEach { sort ->
                TextButton(
                    onClick = {
                        val selected = ids.mapNotNull { id -> assets.find { it.id == id } }
                        val sorted = when (sort) {
                            "File name" -> selected.sortedWith(fileNameComparator())
                            "Newest first" -> selected.sortedWith(newestFirstComparator())
                            else -> selected.sortedWith(oldestFirstComparator())
                        }
                        editWorkspace(editing, "assetIds", JsonArray(sorted.map { JsonPrimitive(it.id) }))
                    },
                ) {
                    // Only the shown label goes through calendarText; the untranslated string is
                    // what the when above matches to pick a comparator.
                    Text(calendarText(sort))
                }
            }
        }
        // Selected assets first in their saved order, then the unselected ones.
        val ordered = ids.mapNotNull { id -> assets.find { it.id == id } }
        (ordered + assets.filterNot { it.id in ids }).forEach { asset ->
            Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
                val selected = asset.id in ids
                // Checking appends the id to the end of the order, so a newly picked asset lands
                // last. Unchecking removes it from the list.
                Checkbox(
                    checked = selected,
                    onCheckedChange = { on ->
                        val next = if (on) ids + asset.id else ids - asset.id
                        editWorkspace(editing, "assetIds", JsonArray(next.map { JsonPrimitive(it) }))
                    },
                )
                Text(photoTitle(asset), modifier = Modifier.weight(1f))
                if (asset.id in ids) {
                    // The position in ids drives the Up and Down buttons, each of which swaps the
                    // asset with its neighbour: with ids [a, b, c], Up on b gives [b, a, c].
                    val index = ids.indexOf(asset.id)
                    TextButton(onClick = { editWorkspace(editing, "coverAssetId", JsonPrimitive(asset.id)) }) {
                        Text(calendarText("Cover"))
                    }
                    // Up is hidden for the first selected asset and Down for the last, which keeps
                    // both swaps inside the list bounds.
                    if (index > 0) {
                        TextButton(
                            onClick = {
                                val next = ids.toMutableList()
                                Collections.swap(next, index, index - 1)
                                editWorkspace(editing, "assetIds", JsonArray(next.map { JsonPrimitive(it) }))
                            },
                        ) {
                            Text(calendarText("Up"))
                        }
                    }
                    if (index < ids.lastIndex) {
                        TextButton(
                            onClick = {
                                val next = ids.toMutableList()
                                Collections.swap(next, index, index + 1)
                                editWorkspace(editing, "assetIds", JsonArray(next.map { JsonPrimitive(it) }))
                            },
                        ) {
                            Text(calendarText("Down"))
                        }
                    }
                }
            }
        }
        // The message is passed through calendarMediaError and shown in the theme's error colour
        // only while error holds a value.
        error.value?.let {
            Text(calendarMediaError(it), color = MaterialTheme.colorScheme.error)
        }
    }
}
