/*
 * Supplies a search-style text field for collaboration screens and a helper that reads string tags
 * from a record's JSON data.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Holds no text state of its own, so the caller owns the value and must feed onValueChange results
 * back in.
 */
@Composable
private fun CollaborationSearchField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    val focusManager = LocalFocusManager.current
    // The Search action puts a search key on the keyboard, and that key triggers the onSearch
    // handler.
    val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
    // Pressing search on the keyboard dismisses it.
    val onSearch: KeyboardActionScope.() -> Unit = remember(focusManager) { { focusManager.clearFocus(force = true) } }
    CalendarTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        keyboardOptions = keyboardOptions,
        keyboardActions = KeyboardActions(onSearch = onSearch),
    )
}

// Collects the string entries of the record's "tags" array, skipping non-primitive or null items.
private fun recipeTags(recipe: CalendarRecord): List<String> {
    // Numbers become their text, so ["a", 3, null] gives ["a", "3"]; a missing or non-array "tags"
    // gives an empty list.
    return (recipe.data["tags"] as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        .orEmpty()
}
