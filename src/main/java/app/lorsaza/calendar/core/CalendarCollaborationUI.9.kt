/*
 * Renders a recipe search field and a tag selector, then returns the records that match both. Tags
 * are gathered from the records and deduplicated ignoring case. The chosen tag is held in state
 * keyed to that tag list. When compactFilter is set, the selector is a dropdown behind an icon
 * button. Otherwise it is a horizontally scrolling row of chips. Neither appears when no record
 * has tags.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Saved-recipes filter: a search field, a tag filter (dropdown or chip row) and the filtered list of records.
@Composable
private fun FilteredSavedRecipes(
    records: List<CalendarRecord>,
    compactFilter: Boolean = false,
): List<CalendarRecord> {
    var query by remember { mutableStateOf("") }
    // distinctBy keeps the first spelling met for each tag ignoring case, so "Vegan" and "vegan"
    // collapse to one. sorted() then uses plain String order, which puts uppercase initials before
    // lowercase ones.
    val availableTags = remember(records) { records.flatMap(::recipeTags).distinctBy { it.lowercase() }.sorted() }
    // An empty string means no tag filter ("All"). Because the state is keyed on availableTags,
    // the choice resets whenever the tag list is recomputed.
    var selectedTag by remember(availableTags) { mutableStateOf("") }
    CollaborationSearchField(query, { query = it }, calendarText("Search recipes"))
    if (compactFilter && availableTags.isNotEmpty()) {
        // This flag is remembered only inside the compact branch, so it is dropped when that
        // branch stops being composed.
        var filterOpen by remember { mutableStateOf(false) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Box {
                IconButton(
                    onClick = { filterOpen = true },
                    modifier = Modifier.calendarDescription("Filter"),
                ) { Icon(Icons.Filled.FilterList, "Filter") }
                CalendarDropdownMenu(filterOpen, { filterOpen = false }) {
                    DropdownMenuItem(
                        text = { Text("All") },
                        onClick = { selectedTag = ""; filterOpen = false },
                        trailingIcon = { if (selectedTag.isEmpty()) Icon(Icons.Filled.Check, null) },
                    )
                    availableTags.forEach { tag ->
                        DropdownMenuItem(
                            text = { Text(tag) },
                            onClick = { selectedTag = tag; filterOpen = false },
                            trailingIcon = { if (selectedTag == tag) Icon(Icons.Filled.Check, null) },
                        )
                    }
                }
            }
        }
    } else if (availableTags.isNotEmpty()) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The "All" chip shows as selected exactly when no tag is chosen.
            FilterChip(selected = selectedTag.isEmpty(), onClick = { selectedTag = "" }, label = { Text("All") })
            availableTags.forEach { tag ->
                FilterChip(selected = selectedTag == tag, onClick = { selectedTag = tag }, label = { Text(tag) })
            }
        }
    }
    // Trimming keeps surrounding spaces from blocking matches. An empty query is contained in
    // every string, so with no query only the tag filter applies.
    val normalizedQuery = query.trim()
    // Filtering reruns only when the records, the trimmed query or the selected tag change.
    return remember(records, normalizedQuery, selectedTag) {
        records.filter { record ->
            val tags = recipeTags(record)
            (selectedTag.isEmpty() || tags.any { it.equals(selectedTag, ignoreCase = true) }) &&
                (collabText(record.data, "title").contains(normalizedQuery, ignoreCase = true) ||
                    tags.any { it.contains(normalizedQuery, ignoreCase = true) } ||
                    CalendarCollaborationPolicy.ingredients(record.data).any {
                        collabText(it, "title").contains(normalizedQuery, ignoreCase = true)
                    })
        }
    }
}
