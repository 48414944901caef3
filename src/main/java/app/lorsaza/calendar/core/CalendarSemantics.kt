/*
 * Semantics the calendar's controls share: a spoken description from a message key and its
 * arguments, translated through calendarText like every visible label, and a long press action.
 */
package app.lorsaza.calendar.core

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics

fun Modifier.calendarDescription(text: String, args: List<Any> = emptyList()): Modifier =
    semantics { contentDescription = calendarText(text, args) }

/**
 * Offers a long press to accessibility services, where touch users have a long press gesture or a
 * menu. The action always reports itself handled.
 */
fun Modifier.longPressSemantics(action: () -> Unit): Modifier =
    semantics { onLongClick { action(); true } }
