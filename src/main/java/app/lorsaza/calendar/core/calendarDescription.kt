/*
 * Gives a control a translated content description: text goes through calendarText with args
 * filling its {0}, {1} placeholders.
 */
package app.lorsaza.calendar.core

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

fun Modifier.calendarDescription(text: String, args: List<Any> = emptyList()): Modifier =
    semantics { contentDescription = calendarText(text, args) }
