/*
 * Shared Compose keyboard presets for text fields, picked by kind of input; every preset except
 * search turns autocorrect off.
 */
package app.lorsaza.calendar.core

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

object CalendarFieldKeyboard {
    val email = KeyboardOptions(
        keyboardType = KeyboardType.Email,
        autoCorrectEnabled = false,
    )
    val number = KeyboardOptions(
        keyboardType = KeyboardType.Number,
        autoCorrectEnabled = false,
    )
    val link = KeyboardOptions(
        keyboardType = KeyboardType.Uri,
        autoCorrectEnabled = false,
    )
    /**
     * Only preset that sets an IME action; keyboard type and autocorrect stay at their defaults.
     */
    val search = KeyboardOptions(imeAction = ImeAction.Search)
    /**
     * Default keyboard type, only autocorrect off.
     */
    val literal = KeyboardOptions(autoCorrectEnabled = false)
}
