/*
 * Gives a control or badge a localized accessibility description: the source text goes through
 * calendarText with its arguments, so "Filter member {0}" with ["Ana"] reads "Filter member Ana".
 */
package app.lorsaza.calendar.core

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

fun Modifier.calendarDescription(source: String, args: List<Any> = emptyList()): Modifier =
    semantics { contentDescription = calendarText(source, args) }
